/*
 * Sleeps real time, but an interrupt cuts it short, unlike Android.
 */
package cn.quamerix.gpps.host;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Host stand-in: on the device SystemClock.sleep waits, while Robolectric's clock only moves its
 * own time on. The modules wait for the radio and the card reader with it, so here it waits too.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleepSystemClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
