// Stand-in for the Flutter method channel's result: how a handler answers the Dart side.
package channel;

public interface MethodResult {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
