// The page side of the bridge: wae.create(name) makes a Java object through iwae and returns a
// proxy (kept as wae[id]) whose method calls go to iwae.call; on<Event> handlers stay on the page.
(function () {
    if (window.wae) return;
    var wae = window.wae = {};
    wae.create = function (name) {
        var id = iwae.create(name);
        if (!id) return null;
        if (wae[id]) return wae[id];
        var target = { id: id };
        target.checkMessage = function () {
            var text;
            while ((text = wae[id].getMessage()) !== "" && text !== null) {
                var m = eval("(" + text + ")");
                var to = m.id ? wae[m.id] : wae;
                if (to && typeof to["on" + m.type] === "function") to["on" + m.type](m);
            }
        };
        wae[id] = new Proxy(target, {
            get: function (t, key) {
                if (key in t || typeof key !== "string" || key.indexOf("on") === 0 || key === "then") return t[key];
                return function () {
                    return JSON.parse(iwae.call(id, key, JSON.stringify(Array.prototype.slice.call(arguments))));
                };
            }
        });
        return wae[id];
    };
    wae.onError = function (id, e) { console.log("wae object " + id + " error: " + e); };
    wae.onUpdate = function (url) { console.log("wae package updated: " + url); };
})();
