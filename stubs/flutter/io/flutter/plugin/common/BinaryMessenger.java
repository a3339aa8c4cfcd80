/*
 * Stand-in for Flutter's embedding (not served by any registry): the engine's messenger between
 * Dart and the platform side. A call from Dart goes to the handler registered under the channel's
 * name; a platform-side invokeMethod goes to the Dart-side listener. No codec: values pass as
 * they are.
 */
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final BiConsumer<String, MethodCall> dartListener;

    /** dartListener receives each invokeMethod call with the name of its channel. */
    public BinaryMessenger(BiConsumer<String, MethodCall> dartListener) {
        this.dartListener = dartListener;
    }

    /** Delivers a call from Dart; with no handler on the channel, Dart gets notImplemented. */
    public void callFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    void sendToDart(String channel, MethodCall call) {
        dartListener.accept(channel, call);
    }
}
