package cz.brasalor.odorik.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Android's contacts provider, which Robolectric lacks: holds the contacts that its
 * creator gives it and answers a query of phone rows by Phone.CONTACT_ID + "=?" with that
 * contact's rows (Phone.DISPLAY_NAME, Phone.NUMBER), in the order the numbers were given.
 * Register it with Robolectric.setupContentProvider(ContactsStub.class, ContactsContract.AUTHORITY).
 */
public class ContactsStub extends ContentProvider {
    /** Contact id to {display name, numbers...}. */
    private final Map<String, String[]> contacts = new HashMap<>();

    public ContactsStub contact(long id, String name, String... numbers) {
        String[] row = new String[numbers.length + 1];
        row[0] = name;
        System.arraycopy(numbers, 0, row, 1, numbers.length);
        contacts.put(String.valueOf(id), row);
        return this;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Unlike Android's contacts provider, this ignores uri, projection and sort order, always
        // returns the DISPLAY_NAME and NUMBER columns, and gives an empty cursor for any selection
        // except CONTACT_ID=?.
        MatrixCursor rows = new MatrixCursor(new String[] {Phone.DISPLAY_NAME, Phone.NUMBER});
        String[] contact = (Phone.CONTACT_ID + "=?").equals(selection) ? contacts.get(selectionArgs[0]) : null;
        for (int i = 1; contact != null && i < contact.length; i++) {
            rows.addRow(new Object[] {contact[0], contact[i]});
        }
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
