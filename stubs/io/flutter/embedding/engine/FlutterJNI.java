// Stand-in for the Flutter engine's native bridge: its log call writes to android.util.Log.
package io.flutter.embedding.engine;

import android.util.Log;

public final class FlutterJNI {
    private FlutterJNI() {
    }

    public static void log(String message) {
        Log.i("flutter", message);
    }
}
