/*
 * Logs the key of each shared-preference change, which shows only while debug output is on.
 */
package analytics;

import android.content.SharedPreferences;

class PreferenceChangeLogger implements SharedPreferences.OnSharedPreferenceChangeListener {

    public PreferenceChangeLogger(){

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        Logger.info("QA.Preference", "onSharedPreferenceChanged:" + key);
    }
}
