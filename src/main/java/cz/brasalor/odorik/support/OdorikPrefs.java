/*
 * Reads the account user, password and back number from the app's default shared preferences,
 * giving an empty string when a key is unset, and reports whether usable credentials exist.
 */
package cz.brasalor.odorik.support;

import android.content.Context;
import android.preference.PreferenceManager;

public class OdorikPrefs {
    private Context ctx;
    private String user, password;

    public static String getUser(Context ctx){
        return PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString("pref_sec_user","");
    }
    public static String getPassword(Context ctx){
        return PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString("pref_sec_password","");
    }
    public static String getBackNum(Context ctx){
        return PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString("pref_other_back_num","");
    }

    public OdorikPrefs(Context ctx) {
        this.ctx = ctx;
        this.user = getUser(ctx);
        this.password = getPassword(ctx);
    }

    /**
     * Rereads both values on each call, so preference changes made after construction count; a
     * missing key yields an empty string and thus false.
     */
    public boolean isValid(){
        user = getUser(this.ctx);
        password = getPassword(this.ctx);
        return !(user.isEmpty() || password.isEmpty());
    }
}
