// The page side of the message channel with KleeWbvwClient. The app sends its port with the message
// "channelinit"; each command is a JSON object with a uid, and the reply with that uid resolves it.
// Messages that carry a status before the reply (Install, Synchronise) go to the command's onProgress.
(function () {
    var port = null, waiting = [], pending = {}, order = [], nextUid = 1;

    window.addEventListener('message', function (event) {
        if (event.data !== 'channelinit' || !event.ports.length) return;
        port = event.ports[0];
        port.onmessage = function (message) {
            if (message.data === 'rejected') {
                // A rejection names no command: it goes to the oldest one still waiting.
                var oldest = order.shift();
                if (oldest) settle(oldest).reject(new Error('rejected'));
                return;
            }
            var reply = JSON.parse(message.data), command = pending[reply.uid];
            if (!command) return;
            if ('status' in reply && !('data' in reply)) {
                if (command.onProgress) command.onProgress(reply);
            } else {
                order.splice(order.indexOf(reply.uid), 1);
                settle(reply.uid).resolve(reply);
            }
        };
        waiting.forEach(function (text) { port.postMessage(text); });
        waiting = [];
    });

    function settle(uid) {
        var command = pending[uid];
        delete pending[uid];
        return command;
    }

    window.KCInterface = {
        // Sends a command such as { function: 'GetVersion' }; resolves with its reply ({ uid, data }).
        call: function (command, onProgress) {
            return new Promise(function (resolve, reject) {
                command.uid = String(nextUid++);
                pending[command.uid] = { resolve: resolve, reject: reject, onProgress: onProgress };
                order.push(command.uid);
                var text = JSON.stringify(command);
                if (port) port.postMessage(text); else waiting.push(text);
            });
        }
    };

    // Called by the app's download handler for a blob: URL; the app asks where to write the file.
    window.SaveBlobToFile = function (url, filename, mimetype) {
        return fetch(url).then(function (response) { return response.blob(); }).then(function (blob) {
            return new Promise(function (resolve) {
                var reader = new FileReader();
                reader.onload = function () { resolve(reader.result.split(',')[1]); };
                reader.readAsDataURL(blob);
            });
        }).then(function (content) {
            return KCInterface.call({ function: 'SaveBlobToFile', filename: filename, mimetype: mimetype, content: content });
        });
    };
})();
