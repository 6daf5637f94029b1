// Forwards the page's console output and uncaught errors to the Java log via window.debugProxy.
(function () {
    if (window.__debugProxyInstalled || !window.debugProxy) {
        return;
    }
    window.__debugProxyInstalled = true;

    function toText(args) {
        var parts = [];
        for (var i = 0; i < args.length; i++) {
            var arg = args[i];
            try {
                parts.push(arg !== null && typeof arg === 'object' ? JSON.stringify(arg) : String(arg));
            } catch (e) {
                parts.push(String(arg));
            }
        }
        return parts.join(' ');
    }

    function forward(level, text) {
        try {
            window.debugProxy.log(level, text);
        } catch (e) {
            // ignore: logging must never break the page
        }
    }

    function wrap(level) {
        var original = console[level];
        console[level] = function () {
            if (typeof original === 'function') {
                try {
                    original.apply(console, arguments);
                } catch (e) {
                    // ignore
                }
            }
            forward(level, toText(arguments));
        };
    }

    if (!window.console) {
        window.console = {};
    }
    var levels = ['log', 'info', 'warn', 'error', 'debug'];
    for (var i = 0; i < levels.length; i++) {
        wrap(levels[i]);
    }

    var previousOnError = window.onerror;
    window.onerror = function (message, source, line, column, error) {
        forward('error', String(message) + ' at ' + source + ':' + line + ':' + column
            + (error && error.stack ? '\n' + error.stack : ''));
        if (typeof previousOnError === 'function') {
            return previousOnError.apply(this, arguments);
        }
        return false;
    };
})();
