package tasks;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;

import io.flutter.plugin.platform.ValueHolder;

/** Work posted to the decor view; {@link #kind} 4 restores the window after leaving kiosk mode. */
public final class DecorPostTask implements Runnable {

    public final int kind;
    public final Object target;

    public DecorPostTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 4) {
            Activity activity = (Activity) ((ValueHolder) target).value;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity.getWindow().setDecorFitsSystemWindows(true);
            }
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }
}
