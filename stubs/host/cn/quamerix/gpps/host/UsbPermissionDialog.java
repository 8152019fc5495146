/*
 * Grants at once, never sending pi as Android does.
 */
package cn.quamerix.gpps.host;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Host stand-in for the system's USB permission dialog: the user allows each device asked for.
 */
@Implements(value = UsbManager.class, isInAndroidSdk = false)
public class UsbPermissionDialog extends ShadowUsbManager {
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        grantPermission(device);
    }
}
