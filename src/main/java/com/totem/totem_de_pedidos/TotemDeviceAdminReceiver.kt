package com.totem.totem_de_pedidos

import android.app.admin.DeviceAdminReceiver

/** The device admin component; as device owner the app may allow-list itself for lock task mode. */
class TotemDeviceAdminReceiver : DeviceAdminReceiver()
