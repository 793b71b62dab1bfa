// Stand-in for the Flutter engine's MethodChannel: named calls both ways over a BinaryMessenger.
package io.flutter.plugin.common;

public class MethodChannel {
    public interface Result {
        void success(Object result);
        void error(String errorCode, String errorMessage, Object errorDetails);
    }

    public interface MethodCallHandler { void onMethodCall(MethodCall call, Result result); }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) { messenger.setMessageHandler(name, handler); }
    public void invokeMethod(String method, Object arguments) { messenger.send(name, new MethodCall(method, arguments)); }

    /** The engine buffers messages for a channel that has no handler yet; this stand-in keeps no buffer. */
    public void resizeChannelBuffer(int newSize) {}
}
