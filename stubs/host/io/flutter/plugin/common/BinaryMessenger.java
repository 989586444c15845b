// Stand-in for the Flutter embedding: carries calls and events between the Java and Dart sides.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/** The host plays the Dart side through the public methods; the channels use the rest. */
public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    private final Map<String, Consumer<MethodCall>> dartHandlers = new HashMap<>();

    /** Dart side: calls a method on a channel. A handler that throws answers with an error. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            // Arguments pass as Java objects with no codec, so types Flutter's
            // StandardMessageCodec rejects still arrive here.
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } catch (RuntimeException e) {
            // Error details stay null here, whereas Flutter's channel sends the exception's stack
            // trace as details.
            result.error("error", e.getMessage(), null);
        }
    }

    /** Dart side: receives the calls that the Java side sends on a channel with invokeMethod. */
    public void setDartHandler(String channel, Consumer<MethodCall> handler) {
        dartHandlers.put(channel, handler);
    }

    /** Dart side: listens on an event channel; the events arrive at the sink. */
    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        streamHandlers.get(channel).onListen(arguments, events);
    }

    public void cancel(String channel, Object arguments) {
        streamHandlers.get(channel).onCancel(arguments);
    }

    void toDart(String channel, MethodCall call) {
        Consumer<MethodCall> handler = dartHandlers.get(channel);
        if (handler != null) {
            handler.accept(call);
        }
    }
}
