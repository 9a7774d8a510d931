// An intercepted WebView request carries no body, so POSTs to the app's virtual host go through the
// AndroidPost command. Resolves with { status, headers, body } where body is the decoded text.
window.kleeXhrRequest = function (url, body, headers) {
    return KCInterface.call({
        function: 'AndroidPost',
        url: new URL(url, location.href).href,
        headers: JSON.stringify(headers || {}),
        body: body || ''
    }).then(function (reply) {
        var bytes = Uint8Array.from(atob(reply.data.body), function (c) { return c.charCodeAt(0); });
        return { status: reply.data.status, headers: reply.data.headers || {}, body: new TextDecoder().decode(bytes) };
    });
};
