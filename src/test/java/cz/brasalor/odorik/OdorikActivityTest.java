package cz.brasalor.odorik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import cz.brasalor.odorik.support.OdorikPrefs;

@RunWith(RobolectricTestRunner.class)
public class OdorikActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void login(String user, String password) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_sec_user", user).putString("pref_sec_password", password).commit();
    }

    @Test
    public void launchWithoutLoginShowsWelcome() {
        Robolectric.setupActivity(OdorikActivity.class);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void telIntentFillsPhoneField() {
        Intent call = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+420123456789"));
        OdorikActivity activity = Robolectric.buildActivity(OdorikActivity.class, call).setup().get();
        assertEquals("+420123456789", ((EditText) activity.findViewById(R.id.edPhone)).getText().toString());
    }

    @Test
    public void menuOpensSettingsWhoseKeysMakeLoginValid() {
        OdorikActivity activity = Robolectric.setupActivity(OdorikActivity.class);
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 1, 0);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(UserPreferenceActivity.class.getName(), started.getComponent().getClassName());
        UserPreferenceActivity settings = Robolectric.buildActivity(UserPreferenceActivity.class, started).setup().get();
        for (String key : new String[] {"pref_sec_user", "pref_sec_password", "pref_other_back_num"}) {
            assertNotNull(key, settings.findPreference(key));
        }
        OdorikPrefs prefs = new OdorikPrefs(app);
        login("jan", "");
        assertFalse(prefs.isValid());
        login("jan", "tajne");
        assertTrue(prefs.isValid());
    }
}
