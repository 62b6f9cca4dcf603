package io.flutter.plugin.editing;

import android.view.Window;
import android.view.WindowInsetsController;

public final class a_2 {

    private a_2() {
    }

    /** Lets the content draw behind the system bars. */
    public static void l(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    /** Hidden bars come back for a moment on a swipe. */
    public static void n(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
