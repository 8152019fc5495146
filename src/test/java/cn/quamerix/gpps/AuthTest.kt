/*
 * Tests the card-swipe and user-lookup handlers end to end. Each test boots Device with
 * preferences that point at Stub servers, then uses a Bus client or calls the auth Module and
 * LimsUtil directly. Every Stub a test starts is recorded and closed after it.
 */
package cn.quamerix.gpps

import android.preference.PreferenceManager

import cn.quamerix.gpps.host.Device
import cn.quamerix.gpps.model.User
import cn.quamerix.gpps.module.auth.LimsUtil
import cn.quamerix.gpps.module.auth.Module

import com.orm.SugarRecord

import java.io.File

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    private val stubs = ArrayList<Stub>()

    @After
    fun stopStubs() = stubs.forEach { it.close() }

    private fun boot(vararg prefs: Pair<String, String>): Pair<Bus, Stub> {
        val (users, url) = Stub.users().also { stubs.add(it.first) }
        val link = File(Stub.dir, "card").path
        val reader = Stub("card_reader.py", link).also { stubs.add(it) }
        // In the map sum the right side wins, so prefs passed in override these defaults.
        Device.boot(mapOf("User.pullUrl" to url, "Card.devicePath" to link) + prefs)
        return Bus() to reader
    }

    private fun pref(key: String, value: String) = PreferenceManager
        .getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit()

    @Test
    fun swipesNoticeTheirUsersUntilStopped() {
        val (bus, reader) = boot()
        assertEquals(true, bus.call("auth/start").get("result"))
        reader.send("3437096703")
        val alice = bus.notice("auth/notice")!!.getJSONObject("params")
        assertEquals(listOf("3437096703", "3437096703", "Alice"), listOf("uid", "card", "name").map(alice::getString))
        reader.send("12345678")
        assertEquals("Bob", bus.notice("auth/notice")!!.getJSONObject("params").getString("name"))
        // The swipe also saved exactly one User row for that card.
        assertEquals(1, SugarRecord.find(User::class.java, "card = ?", "12345678").size)
        reader.send("99")
        assertTrue(bus.notice("auth/notice")!!.isNull("params"))
        assertEquals(true, bus.call("auth/stop").get("result"))
        reader.send("12345678")
        // After auth/stop, a swipe brings no notice within 2 seconds.
        assertNull(bus.notice("auth/notice", 2))
    }

    @Test
    fun pullSavesTheUserAndUserReadsItWithoutTheServer() {
        val (bus, _) = boot()
        val pulled = bus.call("auth/pull", JSONObject().put("uid", "12345678")).getJSONObject("result")
        assertEquals("Bob", pulled.getString("name"))
        assertTrue(bus.call("auth/pull").isNull("result"))
        // With every Stub closed, auth/user still finds the pulled user, so it reads the saved
        // record.
        stubs.forEach { it.close() }
        val saved = bus.call("auth/user", JSONObject().put("uid", "12345678")).getJSONObject("result")
        assertEquals("Bob", saved.getString("name"))
        assertTrue(bus.call("auth/user", JSONObject().put("uid", "3437096703")).isNull("result"))
    }

    @Test
    fun aWrongClientSecretGivesNoUser() {
        val (bus, _) = boot("User.clientSecret" to "wrong")
        assertTrue(bus.call("auth/pull", JSONObject().put("uid", "12345678")).isNull("result"))
    }

    @Test
    fun aRecordOlderThan15DaysIsPulledAgain() {
        boot()
        // 86400000 ms is one day, so this record is 16 days old, past the 15-day limit.
        val old = User().apply { uid = "12345678"; card = uid; name = "Old"; utime = System.currentTimeMillis() - 86400000L * 16 }
        old.save()
        // The stale record is pulled again: the server's name comes back, not "Old".
        assertEquals("Bob", Module().findUserById("12345678")!!.name)
        User().apply { uid = "42"; card = uid; name = "Fresh"; utime = System.currentTimeMillis() }.save()
        // A record saved just now comes back as stored.
        assertEquals("Fresh", Module().findUserById("42")!!.name)
    }

    @Test
    fun aLostSessionIsAuthorizedAgainOnce() {
        // An explicit free port, so a second Stub can later listen at the same URL.
        val (first, url) = Stub.users(Stub.freePort())
        pref("User.pullUrl", url)
        val request = com.alibaba.fastjson.JSONObject().apply { put("method", "people/get_user"); put("params", arrayOf("12345678")) }
        assertEquals("Bob", LimsUtil.post(url, request).getJSONObject("result").getString("name"))
        first.close()
        // A new server knows no session: the reply carries an error, and one authorize mends it.
        val port = url.substringAfterLast(':').substringBefore('/')
        Stub.users(port.toInt()).first.use {
            assertEquals("Bob", LimsUtil.post(url, request).getJSONObject("result").getString("name"))
        }
    }

    @Test
    fun parseCardNumberReadsBothModels() {
        val frame = byteArrayOf(0xAA.toByte(), 0xBB.toByte(), 0xCC.toByte(), 0xDD.toByte(), 0xEE.toByte(), 0xFF.toByte(), 0x00, 0x11)
        assertEquals("3437096703", String(Module.parseCardNumber(frame)!!))
        pref("Card.model", "2")
        // The same frame gives a different number once Card.model is 2; two bytes are too few and
        // give null.
        assertEquals("3723427584", String(Module.parseCardNumber(frame)!!))
        assertNull(Module.parseCardNumber(byteArrayOf(1, 2)))
    }
}
