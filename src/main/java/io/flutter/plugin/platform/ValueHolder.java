package io.flutter.plugin.platform;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** Holds {@link #value}: the kiosk's activity, or the key material of a key builder. */
public final class ValueHolder {

    public final Object value;

    public ValueHolder(Object value) {
        this.value = value;
    }

    public DevicePolicyManager devicePolicyManager() {
        return (DevicePolicyManager) ((Activity) value).getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /** Whether the activity's task is in lock task mode now. */
    public boolean isLockTaskActive() {
        ActivityManager am = (ActivityManager) ((Activity) value).getSystemService(Context.ACTIVITY_SERVICE);
        return am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
    }

    /**
     * The kiosk status. Bits of {@code defaults} replace an argument: 1 makes success true, 2 reads
     * lockTaskActive from {@link #isLockTaskActive()}, 16 makes message null. isDeviceOwner and
     * lockTaskPermitted are always read.
     */
    public static Map<String, Object> status(ValueHolder manager, boolean success, boolean lockTaskActive, String message, int defaults) {
        String packageName = ((Activity) manager.value).getPackageName();
        Map<String, Object> status = new HashMap<>();
        status.put("success", (defaults & 1) != 0 || success);
        status.put("lockTaskActive", (defaults & 2) != 0 ? manager.isLockTaskActive() : lockTaskActive);
        status.put("isDeviceOwner", manager.devicePolicyManager().isDeviceOwnerApp(packageName));
        status.put("lockTaskPermitted", manager.devicePolicyManager().isLockTaskPermitted(packageName));
        status.put("message", (defaults & 16) != 0 ? null : message);
        return status;
    }
}
