// Tells the page that window.jbridge (the Java bridge) is ready: calls window.onJBridgeReady and fires 'jbridge-ready'.
(function () {
    if (typeof window.onJBridgeReady === 'function') {
        try {
            window.onJBridgeReady(window.jbridge);
        } catch (e) {
            if (window.console) { console.error('onJBridgeReady failed: ' + e); }
        }
    }
    try {
        var event = document.createEvent('CustomEvent');
        event.initCustomEvent('jbridge-ready', false, false, window.jbridge);
        document.dispatchEvent(event);
    } catch (e) {
        if (window.console) { console.error('jbridge-ready event failed: ' + e); }
    }
})();
