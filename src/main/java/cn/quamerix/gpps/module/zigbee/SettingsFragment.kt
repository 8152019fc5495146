/*
 * Settings page for the ZigBee section. The companion builds the header entry that lists this
 * page, with its title, summary and icon. The fragment loads the pref_zigbee preferences and makes
 * the device path entry show its value as its summary.
 */
package cn.quamerix.gpps.module.zigbee

import android.annotation.TargetApi
import android.os.Bundle
import android.preference.PreferenceActivity
import android.preference.PreferenceFragment

import cn.quamerix.gpps.R
import cn.quamerix.gpps.SettingsActivity

@TargetApi(11)
class SettingsFragment : PreferenceFragment() {
    companion object {
        @JvmStatic
        fun header():PreferenceActivity.Header{
            val h = PreferenceActivity.Header()
            h.titleRes = R.string.pref_header_zigbee
            h.summaryRes = R.string.pref_header_summary_zigbee
            h.iconRes = R.drawable.ic_power_black_24dp
            return h
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.pref_zigbee)

        // The key is looked up in the resource loaded just above, so this call must come after
        // addPreferencesFromResource.
        SettingsActivity.bindPreferenceSummaryToValue(findPreference("ZigBee.devicePath"))
    }
}
