package io.flutter.plugin.platform;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** Holds {@link #g}: the kiosk's activity, or the key material of a key builder. */
public final class j_2 {

    public final Object g;

    public j_2(Object g) {
        this.g = g;
    }

    public DevicePolicyManager k() {
        return (DevicePolicyManager) ((Activity) g).getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /** Whether the activity's task is in lock task mode now. */
    public boolean m() {
        ActivityManager am = (ActivityManager) ((Activity) g).getSystemService(Context.ACTIVITY_SERVICE);
        return am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
    }

    /**
     * The kiosk status. Bits of {@code defaults} replace an argument: 1 makes success true, 2 reads
     * lockTaskActive from {@link #m()}, 16 makes message null. isDeviceOwner and lockTaskPermitted
     * are always read.
     */
    public static Map<String, Object> n(j_2 manager, boolean success, boolean lockTaskActive, String message, int defaults) {
        String packageName = ((Activity) manager.g).getPackageName();
        Map<String, Object> status = new HashMap<>();
        status.put("success", (defaults & 1) != 0 || success);
        status.put("lockTaskActive", (defaults & 2) != 0 ? manager.m() : lockTaskActive);
        status.put("isDeviceOwner", manager.k().isDeviceOwnerApp(packageName));
        status.put("lockTaskPermitted", manager.k().isLockTaskPermitted(packageName));
        status.put("message", (defaults & 16) != 0 ? null : message);
        return status;
    }
}
