/* Page-side SDK over the native bridge window.JSApiService.invoke(name, json). PageWebView joins
   the lines of this file without line breaks: no line comments, and every statement ends in ';'. */
(function () {
  if (window.JSAPIRuntime) { return; }
  var nextIdentifier = 1;
  var pending = {};
  var listeners = {};
  var runtime = {
    invoke: function (name, request, callback) {
      var identifier = nextIdentifier++;
      if (typeof callback === 'function') { pending[identifier] = callback; }
      window.JSApiService.invoke(name, JSON.stringify({ identifier: identifier, request: request || {} }));
      return identifier;
    },
    on: function (eventName, listener) {
      (listeners[eventName] = listeners[eventName] || []).push(listener);
    },
    off: function (eventName, listener) {
      var list = listeners[eventName] || [];
      var index = list.indexOf(listener);
      if (index >= 0) { list.splice(index, 1); }
    },
    api: {},
    page: {
      onShow: function () {
        runtime.emit('onShow', {});
      }
    },
    emit: function (eventName, data) {
      (listeners[eventName] || []).slice().forEach(function (listener) { listener(data); });
    }
  };
  (window.JSAPIDefine || []).forEach(function (name) {
    runtime.api[name] = function (request, callback) { return runtime.invoke(name, request, callback); };
  });
  window.onJsApiResponse = function (result) {
    var callback = pending[result.identifier];
    delete pending[result.identifier];
    if (callback) { callback(result.success, result.response, result); }
  };
  window.onNativeEvent = function (event) {
    runtime.emit(event.name, event.data);
  };
  window.JSAPIRuntime = runtime;
})();
