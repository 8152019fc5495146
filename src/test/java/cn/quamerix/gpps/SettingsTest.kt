/*
 * Drives SettingsActivity under Robolectric. The headers are built once per test instance. Each
 * page is opened by starting a new activity whose intent names that header's fragment, and edits
 * go through the preference's change listener. The edits are then checked against effects
 * elsewhere: the auth module's remote pull and the ZigBee start over the bus, with the user
 * service and the radio run as separate processes by Stub.
 */
package cn.quamerix.gpps

import android.content.Intent
import android.preference.EditTextPreference
import android.preference.PreferenceActivity
import android.preference.PreferenceFragment

import cn.quamerix.gpps.host.Device
import cn.quamerix.gpps.module.auth.Module

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Runs when the test instance is created; onBuildHeaders fills the list it is given. Index 0
     * is then the user page and 1 the ZigBee page, as the first test asserts.
     */
    private val headers = ArrayList<PreferenceActivity.Header>().also {
        Robolectric.buildActivity(SettingsActivity::class.java).setup().get().onBuildHeaders(it)
    }

    private fun page(header: Int): PreferenceFragment {
        val intent = Intent().putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, headers[header].fragment)
        val activity = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        // single() fails unless exactly one fragment is attached, namely the one named by
        // EXTRA_SHOW_FRAGMENT.
        return activity.fragmentManager.fragments.single() as PreferenceFragment
    }

    /**
     * As its dialog does when the user enters [value].
     */
    private fun edit(page: PreferenceFragment, key: String, value: String) =
        (page.findPreference(key) as EditTextPreference).run { if (onPreferenceChangeListener.onPreferenceChange(this, value)) text = value }

    @Test
    fun theScreenHasAHeaderForEachPage() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).get()
        assertEquals(listOf("用户服务" to "从远程用户服务拉取用户", "ZigBee" to "ZigBee 串口设置"),
            headers.map { it.getTitle(activity.resources) to it.getSummary(activity.resources) })
        assertEquals(listOf(R.drawable.ic_credit_card_black_24dp, R.drawable.ic_power_black_24dp), headers.map { it.iconRes })
    }

    @Test
    fun theUserPageShowsAndEditsTheUserService() {
        val page = page(0)
        assertEquals(listOf("http://localhost:8372/api", "gpps", "gpps-secret"),
            listOf("User.pullUrl", "User.clientId", "User.clientSecret").map { page.findPreference(it).summary })
        val (users, url) = Stub.users()
        users.use {
            edit(page, "User.pullUrl", url)
            assertEquals(url, page.findPreference("User.pullUrl").summary)
            assertEquals("Bob", Module().pullUserFromRemoteById("12345678")!!.name)
        }
    }

    @Test
    fun theZigBeePathIsTheOneStartOpens() {
        val page = page(1)
        assertEquals("/dev/ttyS4", page.findPreference("ZigBee.devicePath").summary)
        val link = File(Stub.dir, "zigbee").path
        Stub("zigbee_radio.py", link).use {
            edit(page, "ZigBee.devicePath", link)
            // Booting after the edit makes the modules read the devicePath just stored;
            // GPIO.folder is pointed into the shared temp directory.
            Device.boot(mapOf("GPIO.folder" to Stub.dir.path))
            assertEquals(true, Bus().call("zigbee.start").get("result"))
        }
    }
}
