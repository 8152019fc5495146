package cn.quamerix.gpps.host

import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager

import cn.quamerix.gpps.ws.Service

import java.net.Socket

import org.java_websocket.server.WebSocketServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Host stand-in for the device's start: the app is already created from its manifest by
 * Robolectric; this writes the preferences the modules read, broadcasts BOOT_COMPLETED and runs the
 * service that BootReceiver starts, then waits until the server listens.
 */
object Device {
    fun boot(prefs: Map<String, String>) {
        stopServers()
        val app = RuntimeEnvironment.getApplication()
        PreferenceManager.getDefaultSharedPreferences(app).edit().apply {
            prefs.forEach { (key, value) -> putString(key, value) }
        }.commit()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric only records startService, so the service is created and started here by
        // hand, and only the first one recorded.
        val started = shadowOf(app).nextStartedService ?: error("BOOT_COMPLETED started no service")
        Robolectric.buildService(Service::class.java, started).create().startCommand(0, 1)
        for (i in 1..100) {
            try {
                Socket(Service.HOST, Service.PORT).close()
                return
            } catch (e: Exception) {
                Thread.sleep(100)
            }
        }
        error("the server does not listen on ${Service.HOST}:${Service.PORT}")
    }

    /**
     * A device starts once; Robolectric starts an app for each test in one JVM, so the server of
     * the one before is stopped first (found through its selector thread).
     */
    private fun stopServers() {
        val target = Thread::class.java.getDeclaredField("target").apply { isAccessible = true }
        for (thread in Thread.getAllStackTraces().keys) {
            if (thread.name.startsWith("WebSocketSelector-")) {
                (target.get(thread) as? WebSocketServer)?.stop(1000)
            }
        }
    }
}
