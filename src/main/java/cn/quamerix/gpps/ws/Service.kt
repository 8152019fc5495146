/*
 * Hosts the WebSocket server inside an Android service and starts that service when boot
 * completes. Each start command launches a background thread that binds a Server to localhost:8371
 * with address reuse enabled. The sticky return asks the system to recreate the service after it
 * is killed. Nested receivers start the service after boot and ask for permission to use a newly
 * attached USB device.
 */
package cn.quamerix.gpps.ws

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.IBinder

import cn.quamerix.gpps.Log

import java.net.InetSocketAddress

/**
 * Start the WebSocket Server service.
 */
class Service : android.app.Service() {
    companion object {
        /**
         * Bind hostname.
         */
        const val HOST = "localhost"

        /**
         * Bind port number.
         */
        const val PORT = 8371
    }

    /**
     * Starting the WebSocket Server service.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // The server is built and started off the main thread; any exception raised while binding
        // or starting is caught here and not logged.
        Thread {
            try {
                val address = InetSocketAddress(HOST, PORT)
                val socket = Server(this.applicationContext, address)
                // Address reuse lets the port be bound again soon after an earlier socket on it
                // has closed.
                socket.isReuseAddr = true
                socket.start()
            } catch (e: Exception) {}
        }.start()

        return START_STICKY
    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    class BootReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Only the boot-completed broadcast starts the service; other actions are ignored.
            if (intent?.action == Intent.ACTION_BOOT_COMPLETED) {
                val i = Intent(context, Service::class.java)
                context?.startService(i)
            }
        }
    }

    class USBReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) {
                val device: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                Log.d("USB_DEVICE_ATTACHED ===> $device")

                // The permission result is delivered as a broadcast carrying this custom action,
                // created with request code 0 and no flags.
                val permission = PendingIntent.getBroadcast(context, 0, Intent("cn.quamerix.gpps.action.USB_PERMISSION"), 0)
                val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager
                usb.requestPermission(device, permission)
            }
        }
    }
}
