/*
 * Preference screen for pulling users. It loads the user_pull XML and shows the current pull URL,
 * client id and client secret as summaries.
 */
package cn.quamerix.gpps.module.auth

import android.annotation.TargetApi
import android.os.Bundle
import android.preference.PreferenceActivity
import android.preference.PreferenceFragment
import cn.quamerix.gpps.R
import cn.quamerix.gpps.SettingsActivity

/**
 * A fragment containing user pull preferences.
 */
@TargetApi(11)
class SettingsFragment : PreferenceFragment()
{
    companion object {
        @JvmStatic
        fun header(): PreferenceActivity.Header {
            // Builds a PreferenceActivity header with this section's title, summary and
            // credit-card icon resources.
            val header = PreferenceActivity.Header()
            header.titleRes = R.string.pref_header_user
            header.summaryRes = R.string.pref_header_user_pull
            header.iconRes = R.drawable.ic_credit_card_black_24dp
            return header
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.user_pull)
        // Bind the summaries of the preferences to their values
        SettingsActivity.bindPreferenceSummaryToValue(findPreference("User.pullUrl"))
        // These keys must match the ones LimsUtil and Module read, or edited values would be
        // ignored.
        SettingsActivity.bindPreferenceSummaryToValue(findPreference("User.clientId"))
        SettingsActivity.bindPreferenceSummaryToValue(findPreference("User.clientSecret"))
    }
}
