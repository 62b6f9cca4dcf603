package io.flutter.plugin.editing;

import android.view.Window;
import android.view.WindowInsetsController;

public final class SystemBars {

    private SystemBars() {
    }

    /** Lets the content draw behind the system bars. */
    public static void drawContentBehind(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    /** Hidden bars come back for a moment on a swipe. */
    public static void showTransientBySwipe(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
