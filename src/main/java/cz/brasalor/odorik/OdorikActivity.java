/*
 * The activity lets the user enter or pick a phone number, then asks the remote service, through
 * two background tasks, for the account balance or for a callback between the user's own number
 * and the target. When OdorikPrefs reports the settings as not valid, the actions show a reminder
 * dialog instead of contacting the service. Contact picks come back through onActivityResult,
 * which fills the number field and, for the callback request code, goes straight on to the
 * callback. Each task's response string is matched on the UI thread against fixed values and shown
 * as a toast or on the balance button, and the progress bar shown before each task is hidden when
 * it ends.
 */
package cz.brasalor.odorik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cz.brasalor.odorik.action.BalanceAction;
import cz.brasalor.odorik.action.CallbackAction;
import cz.brasalor.odorik.support.OdorikPrefs;

public class OdorikActivity extends Activity {
	EditText edPhone;
	ProgressBar pb;
	OdorikPrefs prefs;
	private static final String DEBUG_TAG = "cz.brasalor.odorik.OdorikActiviy";
	private static final int CONTACT_PICKER_RESULT = 1001;
	private static final int CALLBACK_PICKER_RESULT = 1002;
	private static final int DLG_NO_LOGIN = 0;
	private static final int MENU_PREFS = 1;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		prefs = new OdorikPrefs(this);
		pb = (ProgressBar) findViewById(R.id.pb);
		edPhone = (EditText) findViewById(R.id.edPhone);
		
		// check if we have the intent data
		Intent intent = getIntent();
		// For a dial intent such as tel:123456 the scheme-specific part is 123456, so the number
		// arrives without its scheme.
		if (intent.getData() != null) {
			edPhone.setText(intent.getData().getSchemeSpecificPart());
		}
		
		// check if User and Password are set
		if (!prefs.isValid()) {
			// showDialog goes through onCreateDialog, which builds this dialog on first use.
			showDialog(DLG_NO_LOGIN);
		}
	}	
	
	public void contactClickHandler(View v) {
		Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
	}	

	public void balanceClickHandler(View v) {
		if (!prefs.isValid()) {
			showDialog(DLG_NO_LOGIN);
		} else {
			pb.setVisibility(View.VISIBLE);
			AsyncBalance ab = new AsyncBalance();
			// The user name and password become args[0] and args[1] in
			// AsyncBalance.doInBackground; the progress bar is hidden again in onPostExecute.
			ab.execute( OdorikPrefs.getUser(this), OdorikPrefs.getPassword(this));
		}
	}
	
	public void callbackClickHandler(View v) {
		if (!prefs.isValid()) {
			showDialog(DLG_NO_LOGIN);
		} else {
			String to = edPhone.getText().toString().trim();
			// With no number typed, a contact is picked under the callback request code, so
			// onActivityResult places the call with the picked number.
			if (to.isEmpty()) {
				Intent callbackPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(callbackPickerIntent, CALLBACK_PICKER_RESULT);
			} else {
				doCallback(to);
			}
		}
	}
	
	private void doCallback(String to) {		
		// get user's phone number 
		String from = OdorikPrefs.getBackNum(this);
		// With no callback number stored, the device's own line number is used.
		if ("".equals(from)) {
			// try to detect the phone number of device, no guarantee it works
			TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			from = tm.getLine1Number();
		}
		
		pb.setVisibility(View.VISIBLE);
		AsyncCallback ac = new AsyncCallback();
		// Argument order must match the CallbackAction constructor: user, password, caller number,
		// target number.
		ac.execute(OdorikPrefs.getUser(this), OdorikPrefs.getPassword(this),from , to);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The item carries an intent, so selecting it starts UserPreferenceActivity with no
		// onOptionsItemSelected handling.
		MenuItem mPrefs = menu.add(0, MENU_PREFS, 0, R.string.menu_prefs);
		Intent intent = new Intent(this, UserPreferenceActivity.class);
		mPrefs.setIntent(intent);
		return true;
	}
	

	@Override
	protected void onActivityResult(int reqCode, int result, Intent data) {
		if (result == RESULT_OK) {
			boolean doCallback = false; 
			switch (reqCode) {
			case CALLBACK_PICKER_RESULT:
				// Falls through on purpose so both request codes share the lookup below; only this
				// one sets the flag to place the call.
				doCallback = true;
				// do NOT break here!
			case CONTACT_PICKER_RESULT:
				Cursor cursor =  null;
				String phone = "";
				String name = "";
				
				try { 
					Uri contactUri = data.getData();
					Log.v(DEBUG_TAG, "Got a contact result: " + contactUri.toString());

					// The last path segment of the picked contact URI is its contact id, used to
					// select that contact's phone rows; only the first row is read.
					String id = contactUri.getLastPathSegment();
					cursor = getContentResolver().query(Phone.CONTENT_URI,
									null, Phone.CONTACT_ID + "=?",
									new String[] { id }, null);

					if (cursor.moveToFirst()) {
						int nameIdx = cursor.getColumnIndex(Phone.DISPLAY_NAME);
						name = cursor.getString(nameIdx);
						
						int phoneIdx = cursor.getColumnIndex(Phone.NUMBER); 
						phone = cursor.getString(phoneIdx);
						
						Log.v(DEBUG_TAG, "Got phone: " + phone);
					} else {
						Log.w(DEBUG_TAG, "No results");
					}

				} catch (Exception e) {
					Log.e(DEBUG_TAG, "Failed to get phone data", e);
				} finally {
					if (cursor != null)
						cursor.close();
					// Runs even after an exception, so the number field and name label are always
					// overwritten, with empty text when the lookup failed.
					edPhone.setText(phone);
					TextView tv = (TextView) findViewById(R.id.tvName);
					tv.setText(name);
					// An empty number only gives a toast; the call is placed only when a number
					// was found and the pick came from the callback button.
					if (phone.length() == 0) {
						Toast.makeText(this, "No phone number found for contact.", Toast.LENGTH_LONG).show();
					} else if (doCallback) {
						doCallback(phone);
					}
				}
				break;
			}
		} else {
			Log.w("cz.brasalor.odorik.OdorikActivity", "Warning: activity result not ok");
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		// Any id other than DLG_NO_LOGIN leaves the dialog null.
		switch (id) {
		case DLG_NO_LOGIN:
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setTitle("Vítejte");
			dlg.setMessage("Před prvním použítím prosím nastavte Vaše přístupové údaje stistknutím menu → nastavení.");
			dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {}
			});
			dialog = dlg.create();
			break;		
		}
		return dialog;
	}

	/**
	 * Fetches the balance off the UI thread; known error strings become toasts, and any other
	 * response is taken as the amount, so 123.45 shows as "Kredit 123.45 Kč".
	 */
	class AsyncBalance extends AsyncTask<String, Integer, String> {
		protected String doInBackground(String... args) {
			BalanceAction ba = new BalanceAction(args[0], args[1]);
			return ba.exec();
		}

		protected void onPostExecute(String result) {
			// result must not be null here, since equals is called on it directly.
			if (result.equals("local_exception")) {
				Toast.makeText(OdorikActivity.this, "Ověřte připojení k internetu", Toast.LENGTH_LONG).show();
			} else if (result.equals("error authentication_failed")) {
				Toast.makeText(OdorikActivity.this,	"Přístup zamítnut. Ověřte přístupové jméno a heslo.",Toast.LENGTH_LONG).show(); 
			} else if (result.equals("error authentication_required")) {
				Toast.makeText(OdorikActivity.this,	"Nastavte prosím přístupové jméno a heslo", Toast.LENGTH_LONG).show();
			} else {
				Button b = (Button) findViewById(R.id.btnBalance);
				b.setText("Kredit " + result + " Kč");
			}
			pb.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * Orders the callback off the UI thread and turns the service's response into one toast.
	 */
	class AsyncCallback extends AsyncTask<String, Integer, String> {
		protected String doInBackground(String... args) {
			CallbackAction ca = new CallbackAction(args[0], args[1], args[2], args[3]);
			return ca.exec();
		}
		
		protected void onPostExecute(String result) {
			String msg = "";
			if (result.equals("callback_ordered")) {
				msg = "Vyčkejte, zavoláme Vám nazpět";
			} else if (result.equals("successfully_enqueued")) {
				msg = "Hovor byl úspěšně načasován";
			} else if (result.startsWith("error missing_argument")) {
				msg = "Chyba: neúplné údaje, kontaktujte Odorik";
			} else if (result.equals("error callback_failed")) {
				msg = "Chyba: problém ústředny, kontaktujte Odorik";
			} else if (result.equals("error invalid_delay_format")) {
				msg = "Chyba: špatné načasování, kontaktujte Odorik";
			} else if (result.equals("error delayed_into_past")) {
				msg = "Chyba: načasování do minulosti, kontaktujte Odorik";
			} else if (result.equals("error invalid_line")) {
				msg = "Chyba: neznámá linka, kontaktujte Odorik";
			} else if (result.equals("local_exception")) {
				msg = "Nepodařilo se spojit s Odorikem. Ověřte prosím připojení k internetu.";
			} else if (result.equals("error authentication_failed")) {
				msg = "Přístup zamítnut. Ověřte přístupové jméno a heslo.";
			} else if (result.equals("error authentication_required")) {
				msg = "Nastavte prosím přístupové jméno a heslo";
			} else {
				// Unmatched responses are shown verbatim inside the message.
				msg = "Interní chyba " + result + ", kontaktujte Odorik";
			}
			Toast.makeText(OdorikActivity.this, msg, Toast.LENGTH_LONG).show();
			pb.setVisibility(View.INVISIBLE);
		}
	}
}
