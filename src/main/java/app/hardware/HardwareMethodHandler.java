/*
 * Routes Flutter platform-channel calls from the totem app to native Android features. A fixed
 * kind picks one of three handlers, and each handler switches on the method name and replies
 * through the channel Result. The printer handler reads the activity's usbPrinterHelper and
 * usbManager, turns Dart number lists into byte arrays and sends them as bulk writes. The install
 * handler checks a path and hands it to the activity, while the kiosk handler uses the activity's
 * kioskManager to set up device-owner lock task, system bars, screen-on and orientation, replying
 * with a status map. connectUsb may store its Result on the activity and request USB permission
 * instead of answering at once.
 */
package app.hardware;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import app.util.KeyStateHolder;

import com.totem.totem_de_pedidos.MainActivity;
import com.totem.totem_de_pedidos.TotemDeviceAdminReceiver;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.editing.SystemBars;
import io.flutter.plugin.platform.ValueHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import policy.DevicePolicy;

import tasks.DecorPostTask;


/**
 * Trata as chamadas de canal do totem. {@link #kind} escolhe o grupo de métodos:
 * 0 = modo quiosque, 1 = instalação de APK, demais valores = impressora USB.
 */
public final class HardwareMethodHandler implements MethodCallHandler {

    /**
     * Handler group chosen once at construction. Because the switch has a default branch, any
     * value other than 0 or 1, such as 2 or -5, selects the printer methods.
     */
    public final int kind;
    /**
     * Activity whose usbPrinterHelper, usbManager and kioskManager fields the handlers read at
     * call time, not at construction. These must be set before the first channel call that needs
     * them.
     */
    public final MainActivity activity;

    public HardwareMethodHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(MethodCall call, Result result) {
        switch (kind) {
            case 0:
                handleKiosk(call, result);
                return;
            case 1:
                handleApkInstall(call, result);
                return;
            default:
                handleUsbPrinter(call, result);
                return;
        }
    }

    /**
     * Every case here except connect needs usbPrinterHelper to be initialized, and connectUsb
     * needs it only for a matched device that already has permission. When it is not initialized,
     * Kotlin's UninitializedPropertyAccessException propagates out of the handler instead of a
     * channel error being sent.
     */
    private void handleUsbPrinter(MethodCall call, Result result) {
        switch (call.method) {
            case "connect": {
                // Replies with a fixed map and never touches the USB helper, so connected is true
                // even when no printer is attached.
                result.success(MapsKt.mapOf(new Pair[]{
                    new Pair("connected", Boolean.TRUE),
                    new Pair("cutterAvailable", Boolean.FALSE)
                }));
                return;
            }
            case "disconnect": {
                KeyStateHolder helper = activity.usbPrinterHelper;
                if (helper == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("usbPrinterHelper");
                    // Unreachable, because the Kotlin intrinsic above always throws; the statement
                    // only satisfies the compiler's flow analysis. The same pattern follows every
                    // lateinit check below.
                    throw null;
                }
                // Same closing sequence as disconnectUsb, so either method name can be used.
                helper.closeConnection();
                result.success(null);
                return;
            }
            case "printRaw": {
                // Expects a list of numbers. A missing argument gives INVALID_ARGUMENT, while an
                // empty list passes and reaches writeBulk as a zero-length array.
                List<?> data = call.argument("data");
                if (data == null) {
                    result.error("INVALID_ARGUMENT", "data ausente", null);
                    return;
                }
                ArrayList byteList = new ArrayList<>(data.size());
                Iterator<?> iterator = data.iterator();
                while (iterator.hasNext()) {
                    // Each element is narrowed to its low 8 bits, so 200 becomes byte -56 and 256
                    // becomes 0. An element that is not a Number throws ClassCastException out of
                    // the handler.
                    byteList.add(Byte.valueOf((byte) ((Number) iterator.next()).intValue()));
                }
                // This second pass unboxes the list into the primitive array that writeBulk takes,
                // and both passes keep element order.
                byte[] bytes = new byte[byteList.size()];
                int pos = 0;
                for (Object element : byteList) {
                    bytes[pos] = ((Number) element).byteValue();
                    pos++;
                }
                KeyStateHolder helper = activity.usbPrinterHelper;
                if (helper == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("usbPrinterHelper");
                    throw null;
                }
                // The boolean from writeBulk decides between a null success and the PRINT_FAILED
                // error.
                if (helper.writeBulk(bytes)) {
                    result.success(null);
                    return;
                } else {
                    result.error("PRINT_FAILED", "Falha ao enviar dados para a impressora USB.", null);
                    return;
                }
            }
            case "feed": {
                Integer arg = call.argument("lines");
                // A missing lines argument defaults to 3, which gives the three-byte block {10,
                // 10, 10}, while 0 gives an empty block.
                int lines = arg != null ? arg : 3;
                // Uma quebra de linha (LF) por linha de avanço
                byte[] block = new byte[lines];
                for (int i = 0; i < lines; i++) {
                    block[i] = 10;
                }
                KeyStateHolder helper = activity.usbPrinterHelper;
                if (helper == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("usbPrinterHelper");
                    throw null;
                }
                // When getSecond() or getFourth() is null nothing is written, yet the call still
                // succeeds. When both are set, the boolean from writeBulk is not consulted, so
                // feed replies with success either way, unlike printRaw.
                if (helper.getSecond() == null || helper.getFourth() == null) {
                    result.success(null);
                } else {
                    helper.writeBulk(block);
                    result.success(null);
                }
                return;
            }
            case "cut": {
                // Comando ESC/POS de corte de papel (GS V 0)
                byte[] block = new byte[]{29, 86, 0};
                KeyStateHolder helper = activity.usbPrinterHelper;
                if (helper == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("usbPrinterHelper");
                    throw null;
                }
                // Same guard and reply as feed: the three command bytes are written only when both
                // helper values are non-null, and success is returned in every branch.
                if (helper.getSecond() == null || helper.getFourth() == null) {
                    result.success(null);
                } else {
                    helper.writeBulk(block);
                    result.success(null);
                }
                return;
            }
            case "listUsbDevices": {
                KeyStateHolder helper = activity.usbPrinterHelper;
                if (helper == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("usbPrinterHelper");
                    throw null;
                }
                // Devices are listed through the UsbManager held by the helper, whereas connectUsb
                // looks them up through activity.usbManager.
                UsbManager usbManager = (UsbManager) helper.getFirst();
                Map<String, UsbDevice> deviceList = usbManager.getDeviceList();
                List<Object> devices = new ArrayList<>(deviceList.size());
                Iterator<UsbDevice> iterator = deviceList.values().iterator();
                while (iterator.hasNext()) {
                    UsbDevice device = iterator.next();
                    // The result is used only as a null test for isPrinter, and its contents are
                    // never placed in the reply.
                    Pair bulkInterface = KeyStateHolder.Companion.findBulkOutInterface(device);
                    Pair vendorIdPair = new Pair("vendorId", Integer.valueOf(device.getVendorId()));
                    Pair productIdPair = new Pair("productId", Integer.valueOf(device.getProductId()));
                    String deviceName = device.getDeviceName();
                    if (deviceName == null) {
                        // Fallback label so the map never carries a null deviceName.
                        deviceName = "Dispositivo USB";
                    }
                    Pair deviceNamePair = new Pair("deviceName", deviceName);
                    // A device counts as a printer only when findBulkOutInterface returns a non-null
                    // value for it.
                    Boolean isPrinter = bulkInterface != null;
                    // Each entry is a four-key map of vendorId, productId, deviceName and
                    // isPrinter. The list is empty when no device is attached.
                    devices.add(MapsKt.mapOf(new Pair[]{
                        vendorIdPair,
                        productIdPair,
                        deviceNamePair,
                        new Pair("isPrinter", isPrinter)
                    }));
                }
                result.success(devices);
                return;
            }
            case "connectUsb": {
                Integer vendorId = call.argument("vendorId");
                Integer productId = call.argument("productId");
                UsbManager usbManager = activity.usbManager;
                // A null usbManager or a missing vendorId or productId argument answers connected
                // false without scanning any devices.
                if (usbManager != null && vendorId != null && productId != null) {
                    UsbDevice match = null;
                    // The first device whose vendor and product IDs both match is chosen, in the
                    // device map's iteration order. Later devices with the same pair are ignored.
                    for (UsbDevice candidate : usbManager.getDeviceList().values()) {
                        if (candidate.getVendorId() == vendorId.intValue()
                                && candidate.getProductId() == productId.intValue()) {
                            match = candidate;
                            break;
                        }
                    }
                    if (match == null) {
                        result.success(Collections.singletonMap("connected", Boolean.FALSE));
                    } else if (usbManager.hasPermission(match)) {
                        KeyStateHolder helper = activity.usbPrinterHelper;
                        if (helper == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("usbPrinterHelper");
                            throw null;
                        }
                        // With permission already granted, the return value of
                        // helper.requestDevice is sent as the connected value.
                        result.success(Collections.singletonMap("connected", helper.requestDevice(match)));
                    } else {
                        // Without permission the call is not answered here. The Result is kept on
                        // the activity, replacing any Result stored there before. A permission
                        // request is then issued whose PendingIntent broadcasts
                        // MainActivity.USB_PERMISSION with request code 0.
                        activity.usbPermissionResult = result;
                        // FLAG_MUTABLE a partir da API 31
                        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
                        PendingIntent permissionIntent = PendingIntent.getBroadcast(activity, 0,
                                new Intent(MainActivity.USB_PERMISSION), flags);
                        usbManager.requestPermission(match, permissionIntent);
                    }
                } else {
                    result.success(Collections.singletonMap("connected", Boolean.FALSE));
                }
                return;
            }
            case "disconnectUsb": {
                KeyStateHolder helper = activity.usbPrinterHelper;
                if (helper == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("usbPrinterHelper");
                    throw null;
                }
                helper.closeConnection();
                result.success(null);
                return;
            }
        }
        // Reached only when no case matched, since every case returns after replying.
        result.notImplemented();
    }

    private void handleApkInstall(MethodCall call, Result result) {
        if (call.method.equals("installApk")) {
            String path = call.argument("path");
            // Null, empty and whitespace-only paths such as "   " are rejected as invalid_path
            // before installApk is called.
            if (path != null && !StringsKt.isBlank(path)) {
                try {
                    activity.installApk(path);
                    result.success(null);
                    return;
                } catch (Exception e) {
                    // Any Exception from installApk becomes install_failed carrying its message,
                    // which may be null.
                    result.error("install_failed", e.getMessage(), null);
                    return;
                }
            } else {
                result.error("invalid_path", "Caminho do APK inválido.", null);
                return;
            }
        }
        result.notImplemented();
    }

    private void handleKiosk(MethodCall call, Result result) {
        // kioskManager is checked before the method name, so even an unknown method throws, rather
        // than returning notImplemented, when kioskManager is not initialized.
        ValueHolder kioskManager = activity.kioskManager;
        if (kioskManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("kioskManager");
            throw null;
        }
        // This local shadows the activity field. All window, lock task and package-name calls
        // below use the Activity held in kioskManager.value.
        Activity activity = (Activity) kioskManager.value;
        switch (call.method) {
            case "getStatus": {
                Map status = ValueHolder.status(kioskManager, false, false, null, 31);
                result.success(status);
                return;
            }
            case "enterKiosk": {
                Log.i("TotemKiosk", "[KIOSK] Inicializando");
                // Device-owner status decides whether the app can add itself to the lock task
                // packages.
                boolean isDeviceOwner = kioskManager.devicePolicyManager().isDeviceOwnerApp(activity.getPackageName());
                Log.i("TotemKiosk", "[KIOSK] DeviceOwner=" + isDeviceOwner);
                if (isDeviceOwner) {
                    try {
                        // The package is added to the lock task list before the
                        // isLockTaskPermitted check below, so a device owner can see true on the
                        // same call. A SecurityException here is only logged, and setup carries
                        // on.
                        kioskManager.devicePolicyManager().setLockTaskPackages(new ComponentName(activity, TotemDeviceAdminReceiver.class), new String[]{activity.getPackageName()});
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            DevicePolicy.applyPolicy(kioskManager.devicePolicyManager(), new ComponentName(activity, TotemDeviceAdminReceiver.class));
                        }
                    } catch (SecurityException e) {
                        Log.e("TotemKiosk", "[KIOSK][ERROR] " + e.getMessage());
                    }
                }
                boolean lockTaskPermitted = kioskManager.devicePolicyManager().isLockTaskPermitted(activity.getPackageName());
                Log.i("TotemKiosk", "[KIOSK] LockTaskPermitted=" + lockTaskPermitted);
                // Keep-screen-on, hidden bars and portrait orientation are applied on every
                // enterKiosk call, whether or not lock task turns out to be permitted.
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // On API 30 and above, bars are hidden through the insets controller. If
                    // getInsetsController returns null, this code hides no bars.
                    SystemBars.drawContentBehind(activity.getWindow());
                    WindowInsetsController insetsController = activity.getWindow().getInsetsController();
                    if (insetsController != null) {
                        insetsController.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                        SystemBars.showTransientBySwipe(insetsController);
                    }
                } else {
                    // Modo imersivo em tela cheia, sem barras de status e navegação
                    View decorView = activity.getWindow().getDecorView();
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
                // Orientação retrato
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                // lockTaskActive is read again after startLockTask rather than assumed true. It
                // stays false when lock task is not permitted.
                boolean lockTaskActive = false;
                if (lockTaskPermitted) {
                    // startLockTask is skipped when kioskManager.isLockTaskActive() already reports true, so
                    // repeated calls do not restart it.
                    if (!kioskManager.isLockTaskActive()) {
                        Log.i("TotemKiosk", "[KIOSK] Entrando em Lock Task");
                        activity.startLockTask();
                    }
                    lockTaskActive = kioskManager.isLockTaskActive();
                    Log.i("TotemKiosk", "[KIOSK] Kiosk ativo");
                } else {
                    Log.w("TotemKiosk", "[KIOSK] Lock Task não autorizado para este dispositivo");
                }
                // Lack of permission is reported as the message inside the status map, not as a
                // channel error, so the call succeeds either way.
                Map status = ValueHolder.status(kioskManager, true, lockTaskActive, !lockTaskPermitted ? "Lock Task não autorizado para este dispositivo" : null, 12);
                result.success(status);
                return;
            }
            case "exitKiosk": {
                Log.i("TotemKiosk", "[KIOSK] Saída solicitada");
                // Any exception in the exit sequence becomes a successful reply with an error
                // status map, not a result.error call.
                try {
                    // stopLockTask is called only when kioskManager.isLockTaskActive() reports true.
                    if (kioskManager.isLockTaskActive()) {
                        activity.stopLockTask();
                    }
                    // This mirrors enterKiosk: on API 30 and above the bars are shown through the
                    // insets controller, otherwise the system UI flags are reset.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        WindowInsetsController insetsController = activity.getWindow().getInsetsController();
                        if (insetsController != null) {
                            insetsController.show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                        }
                    } else {
                        View decorView = activity.getWindow().getDecorView();
                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    Log.i("TotemKiosk", "[KIOSK] Lock Task encerrado");
                    Map status = ValueHolder.status(kioskManager, true, false, null, 24);
                    result.success(status);
                    // The DecorPostTask is queued on the decor view after the reply is sent, so it
                    // runs on a later turn of the UI thread's message queue.
                    activity.getWindow().getDecorView().post(new DecorPostTask(4, kioskManager));
                    return;
                } catch (Exception e) {
                    Log.e("TotemKiosk", "[KIOSK][ERROR] " + e.getMessage());
                    Map errorStatus = ValueHolder.status(kioskManager, false, false, "Não foi possível sair do modo kiosk.", 6);
                    result.success(errorStatus);
                    return;
                }
            }
            case "isDeviceOwner": {
                // Read-only query answered with a Boolean straight from the DevicePolicyManager.
                // No kiosk state changes here, and the same holds for isLockTaskPermitted below.
                boolean isDeviceOwnerApp = kioskManager.devicePolicyManager().isDeviceOwnerApp(activity.getPackageName());
                result.success(isDeviceOwnerApp);
                return;
            }
            case "isLockTaskPermitted": {
                boolean isLockTaskPermitted = kioskManager.devicePolicyManager().isLockTaskPermitted(activity.getPackageName());
                result.success(isLockTaskPermitted);
                return;
            }
        }
        // Reached only for method names that no kiosk case handles.
        result.notImplemented();
    }
}
