// Stand-in for the Flutter engine's BinaryMessenger, the link between Android and Dart. Messages pass as
// MethodCall objects, not encoded bytes; whoever plays the Dart side (the tests, the example) implements it.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void send(String channel, MethodCall call);
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
