// Stand-in for the testube library (not served by any registry): string settings in SharedPreferences.
package bullyfox.sangeeth.testube.managers;

import android.content.Context;
import android.content.SharedPreferences;

public class AppSettings {

    private final SharedPreferences preferences;

    public AppSettings(Context context) {
        preferences = context.getSharedPreferences("testube_settings", Context.MODE_PRIVATE);
    }

    public void saveSettings(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /** A key never saved reads "". */
    public String retriveSettings(String key) {
        return preferences.getString(key, "");
    }
}
