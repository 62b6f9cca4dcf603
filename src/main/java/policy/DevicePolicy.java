package policy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

public final class DevicePolicy {

    private DevicePolicy() {
    }

    /** In lock task mode no system UI feature (home, overview, notifications...) is left on. */
    public static void applyPolicy(DevicePolicyManager dpm, ComponentName admin) {
        dpm.setLockTaskFeatures(admin, DevicePolicyManager.LOCK_TASK_FEATURE_NONE);
    }
}
