package com.baidu.pass.gid.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class SystemHelper {

    /**
     * The device's local id: a random UUID without dashes, made on first use and kept in the
     * "bdg_system" preferences.
     */
    public static class LidProvider {
        private static final String KEY_LID = "lid";

        public static synchronized String getLid(Context context) {
            SharedPreferences prefs = context.getSharedPreferences("bdg_system", Context.MODE_PRIVATE);
            String lid = prefs.getString(KEY_LID, "");
            if (lid.isEmpty()) {
                lid = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(KEY_LID, lid).apply();
            }
            return lid;
        }
    }
}
