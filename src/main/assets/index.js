// The page script. LocalFileCall puts KCInterface.js and kleeXhrRequest.js before it.
KCInterface.call({ function: 'GetVersion' }).then(function (reply) {
    document.getElementById('version').textContent = reply.data;
});
