package net.jallanor.anysupport.core;

import android.app.admin.DeviceAdminReceiver;

/**
 * 기기 관리자(Device admin) 등록용 receiver (Knox 원격 제어에 필요)
 */
public class AnySupportDeviceAdminReceiver extends DeviceAdminReceiver {
}
