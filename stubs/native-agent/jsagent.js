/* Stand-in for the native host: placeholder JavaScript agent that UemNative hands out (not a real one). */
(function () { window.standinJsAgent = { loaded: true }; })();
