/*
 * Builds the settings screen from one header per module page. The same list of class names
 * supplies each header's fragment and also decides which fragments the activity agrees to open.
 */
package cn.quamerix.gpps

import android.preference.Preference
import android.preference.PreferenceActivity
import android.preference.PreferenceManager

/**
 * The settings screen: a header for each settings page of the modules.
 */
class SettingsActivity : PreferenceActivity() {
    companion object {
        /**
         * Order matters: onBuildHeaders takes these by index, so the first must stay the auth page
         * and the second the zigbee page.
         */
        private val fragments = listOf(
            cn.quamerix.gpps.module.auth.SettingsFragment::class.java.name,
            cn.quamerix.gpps.module.zigbee.SettingsFragment::class.java.name
        )

        /**
         * Returning true lets the new value be stored once the summary shows it.
         */
        private val summaryToValue = Preference.OnPreferenceChangeListener { preference, value ->
            preference.summary = value?.toString()
            true
        }

        /**
         * Shows the preference's value as its summary, and keeps it so as the value changes.
         */
        @JvmStatic
        fun bindPreferenceSummaryToValue(preference: Preference) {
            preference.onPreferenceChangeListener = summaryToValue
            // The listener is called once by hand with the stored string, so the summary is right
            // before any change; an unset key shows an empty summary.
            summaryToValue.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.context).getString(preference.key, ""))
        }
    }

    override fun onBuildHeaders(target: MutableList<Header>) {
        target.add(cn.quamerix.gpps.module.auth.SettingsFragment.header().apply { fragment = fragments[0] })
        target.add(cn.quamerix.gpps.module.zigbee.SettingsFragment.header().apply { fragment = fragments[1] })
    }

    override fun isValidFragment(fragmentName: String) = fragmentName in fragments
}
