// Stand-in for the Flutter engine: no Dart VM runs. It routes binary messages between the handlers
// set on each channel (the Messenger) and takes the Dart side's method calls for the method
// handlers set per channel.
package io.flutter.embedding.engine;

import app.messaging.MessageHandler;
import app.messaging.Messenger;
import app.messaging.Reply;
import app.platform.PlatformSupport;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class FlutterEngine implements Messenger {
    private final Map<String, MessageHandler> messageHandlers = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    /** The task queue each channel's handler was set on, if any. */
    public final Map<String, PlatformSupport> queues = new HashMap<>();

    @Override
    public void send(String channel, byte[] message, Reply callback) {
        MessageHandler handler = messageHandlers.get(channel);
        Reply reply = callback != null ? callback : value -> { };
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(message, reply);
        }
    }

    @Override
    public void setHandler(String channel, MessageHandler handler) {
        queues.remove(channel);
        if (handler == null) {
            messageHandlers.remove(channel);
        } else {
            messageHandlers.put(channel, handler);
        }
    }

    @Override
    public void setHandlerOnQueue(String channel, MessageHandler handler, PlatformSupport queue) {
        setHandler(channel, handler);
        if (handler != null) {
            queues.put(channel, queue);
        }
    }

    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        methodHandlers.put(channel, handler);
    }

    /** A call from the Dart side: answered through {@code result}, or notImplemented with no handler. */
    public void invokeMethod(String channel, String method, Map<String, Object> arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }
}
