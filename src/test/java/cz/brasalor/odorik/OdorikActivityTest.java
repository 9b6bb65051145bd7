/*
 * Drives OdorikActivity under Robolectric against ApiStub's local HTTP server and ContactsStub.
 * Before each test, the server's URL goes into the odorik.api property, and ContactsStub is
 * registered under the contacts authority. Login is written straight into the default shared
 * preferences, under the keys that the settings screen edits. A click that reaches the API gets
 * its answer only later, so clickAndWait and waitForReply pump the main looper until the progress
 * bar is hidden. Every test gets fresh doubles, and the property is cleared afterwards.
 */
package cz.brasalor.odorik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cz.brasalor.odorik.stub.ApiStub;
import cz.brasalor.odorik.stub.ContactsStub;
import cz.brasalor.odorik.support.OdorikPrefs;

@RunWith(RobolectricTestRunner.class)
public class OdorikActivityTest {
    /**
     * Robolectric's application, whose preferences, system services and record of started
     * activities the tests set and read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiStub api;

    @Before
    public void startStubs() throws Exception {
        // Only user jan with password tajne is accepted; the balance 123.45 reappears in the
        // balance button's text.
        api = new ApiStub().account("jan", "tajne", "123.45");
        // AOdorikAction reads this property in each action's constructor, so it must be set before
        // any click, not only before launch.
        System.setProperty("odorik.api", api.url());
        // Contact 7 has two numbers, so a test can check that the first one wins; contact 8 has
        // none, for the no-number case.
        Robolectric.setupContentProvider(ContactsStub.class, ContactsContract.AUTHORITY)
                .contact(7, "Eva Nová", "+420444", "+420555").contact(8, "Petr");
    }

    @After
    public void stopApi() {
        api.stop();
        // Clearing it sends any later action in the same JVM back to the default URL.
        System.clearProperty("odorik.api");
    }

    /** Answers the picker that the activity started last with the contact's URI, or a cancel. */
    private Intent pick(OdorikActivity activity, int result, long contactId) {
        // If the activity started nothing for a result, this gives null and the test fails here.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The contact URI is sent even with RESULT_CANCELED, so a cancel test shows that the
        // activity checks the result code, not just the data.
        shadowOf(activity).receiveResult(picker, result,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)));
        return picker;
    }

    private void clickAndWait(OdorikActivity activity, int button) throws InterruptedException {
        activity.findViewById(button).performClick();
        waitForReply(activity);
    }

    /** Runs the main looper until the AsyncTask's onPostExecute hides the progress bar. */
    private void waitForReply(OdorikActivity activity) throws InterruptedException {
        View pb = activity.findViewById(R.id.pb);
        // At most 200 rounds of 25 ms, about 5 seconds; a bar still visible after that makes the
        // assertion below fail instead of hanging.
        for (int i = 0; i < 200 && pb.getVisibility() == View.VISIBLE; i++) {
            // The sleep gives the request time to reach the local server; idle then runs what was
            // posted back to the main looper.
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Expects exactly INVISIBLE, so a bar hidden with GONE would fail too.
        assertEquals(View.INVISIBLE, pb.getVisibility());
    }

    private void login(String user, String password) {
        // commit rather than apply, so the values are stored before the next line runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_sec_user", user).putString("pref_sec_password", password).commit();
    }

    @Test
    public void launchWithoutLoginShowsWelcome() {
        Robolectric.setupActivity(OdorikActivity.class);
        // With no user and password stored, launch shows a dialog; tests that click API buttons
        // call login first.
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
        // Runs options-menu item 1 as a tap would, which relies on that id being the settings
        // entry.
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 1, 0);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(UserPreferenceActivity.class.getName(), started.getComponent().getClassName());
        UserPreferenceActivity settings = Robolectric.buildActivity(UserPreferenceActivity.class, started).setup().get();
        // These must be the keys that login and the callback test write, or the settings screen
        // would edit values that the app does not read.
        for (String key : new String[] {"pref_sec_user", "pref_sec_password", "pref_other_back_num"}) {
            assertNotNull(key, settings.findPreference(key));
        }
        OdorikPrefs prefs = new OdorikPrefs(app);
        // An empty password counts as no login.
        login("jan", "");
        assertFalse(prefs.isValid());
        login("jan", "tajne");
        assertTrue(prefs.isValid());
    }

    @Test
    public void balanceButtonShowsBalanceOrTellsWhyNot() throws Exception {
        login("jan", "tajne");
        OdorikActivity activity = Robolectric.setupActivity(OdorikActivity.class);
        clickAndWait(activity, R.id.btnBalance);
        assertEquals("Kredit 123.45 Kč", ((Button) activity.findViewById(R.id.btnBalance)).getText().toString());

        // The preferences are read again on each click, so the new password reaches the server
        // without relaunching, and the server answers authentication_failed.
        login("jan", "spatne");
        clickAndWait(activity, R.id.btnBalance);
        assertEquals("Přístup zamítnut. Ověřte přístupové jméno a heslo.", ShadowToast.getTextOfLatestToast());

        // With the server stopped, the connection fails, which the activity reports with its own
        // toast.
        api.stop();
        clickAndWait(activity, R.id.btnBalance);
        assertEquals("Ověřte připojení k internetu", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callbackButtonOrdersCallbackFromBackNumberOrDeviceNumber() throws Exception {
        login("jan", "tajne");
        // A stored back number becomes the caller; the number from the dial intent becomes the
        // recipient.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_other_back_num", "+420111").commit();
        Intent call = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+420222"));
        OdorikActivity activity = Robolectric.buildActivity(OdorikActivity.class, call).setup().get();
        clickAndWait(activity, R.id.btnCallback);
        // callbacks keeps {caller, recipient} in the order the requests arrive: index 0 here, 1
        // after the second click.
        assertArrayEquals(new String[] {"+420111", "+420222"}, api.callbacks.get(0));
        assertEquals("Vyčkejte, zavoláme Vám nazpět", ShadowToast.getTextOfLatestToast());

        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("pref_other_back_num").commit();
        // With the back number removed, the device's own line number becomes the caller.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+420333");
        clickAndWait(activity, R.id.btnCallback);
        assertArrayEquals(new String[] {"+420333", "+420222"}, api.callbacks.get(1));
    }

    @Test
    public void callbackWithoutLoginShowsWelcomeAndOrdersNothing() {
        Intent call = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+420222"));
        OdorikActivity activity = Robolectric.buildActivity(OdorikActivity.class, call).setup().get();
        // Dismissing the launch dialog first means the assertion below passes only if the click
        // shows a dialog again.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        activity.findViewById(R.id.btnCallback).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(api.callbacks.isEmpty());
    }

    @Test
    public void contactButtonFillsFirstNumberAndName() {
        OdorikActivity activity = Robolectric.setupActivity(OdorikActivity.class);
        EditText phone = activity.findViewById(R.id.edPhone);
        TextView name = activity.findViewById(R.id.tvName);
        // button1 opens the contacts picker, which pick answers.
        activity.findViewById(R.id.button1).performClick();
        Intent picker = pick(activity, Activity.RESULT_OK, 7);
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, picker.getData());
        // Of contact 7's numbers, +420444 and +420555, only the first, which ContactsStub returns
        // first, fills the field.
        assertEquals("+420444", phone.getText().toString());
        assertEquals("Eva Nová", name.getText().toString());

        activity.findViewById(R.id.button1).performClick();
        // A cancel leaves both views as they were, even though the result carries contact 8's URI.
        pick(activity, Activity.RESULT_CANCELED, 8);
        assertEquals("+420444", phone.getText().toString());
        assertEquals("Eva Nová", name.getText().toString());

        activity.findViewById(R.id.button1).performClick();
        pick(activity, Activity.RESULT_OK, 8);
        // Contact 8 has no number, so the field is emptied and a toast says why.
        assertEquals("", phone.getText().toString());
        assertEquals("No phone number found for contact.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callbackWithEmptyFieldCallsPickedContact() throws Exception {
        login("jan", "tajne");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+420333");
        OdorikActivity activity = Robolectric.setupActivity(OdorikActivity.class);
        // With the phone field empty, the callback button opens the picker instead of sending an
        // order.
        activity.findViewById(R.id.btnCallback).performClick();
        assertEquals(Intent.ACTION_PICK, pick(activity, Activity.RESULT_OK, 7).getAction());
        // The request starts from the picker's result, not from a click, so the test only waits
        // here.
        waitForReply(activity);
        assertEquals("+420444", ((EditText) activity.findViewById(R.id.edPhone)).getText().toString());
        // The caller is the device line, since no back number is stored; the recipient is contact
        // 7's first number.
        assertArrayEquals(new String[] {"+420333", "+420444"}, api.callbacks.get(0));
    }
}
