// Stand-in for the phone's contacts provider (Robolectric has none): serves the ContactsContract
// phone and email rows that the share screens query, from the contacts added through addPhone and
// addEmail. The host registers it under the authority "com.android.contacts".
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ContactsProvider extends ContentProvider {
	private static final String[] COLUMNS = { Phone._ID, Phone.CONTACT_ID, Phone.PHOTO_ID,
			Phone.DISPLAY_NAME, Phone.DATA };
	private static final List<String[]> phones = new ArrayList<String[]>();
	private static final List<String[]> emails = new ArrayList<String[]>();

	public static synchronized void addPhone(String name, String number) {
		phones.add(new String[] { name, number });
	}

	public static synchronized void addEmail(String name, String address) {
		emails.add(new String[] { name, address });
	}

	public static synchronized void clear() {
		phones.clear();
		emails.clear();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	// Rows sorted by display name; rows with an empty data column are left out
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		List<String[]> rows;
		synchronized (ContactsProvider.class) {
			if (uri.equals(Phone.CONTENT_URI))
				rows = new ArrayList<String[]>(phones);
			else if (uri.equals(Email.CONTENT_URI))
				rows = new ArrayList<String[]>(emails);
			else
				throw new IllegalArgumentException("unknown uri " + uri);
		}
		// Selection, its arguments and sortOrder are ignored, unlike the platform's contacts
		// provider, which filters and orders rows by them.
		rows.sort(Comparator.comparing((String[] row) -> row[0]));
		String[] columns = projection != null ? projection : COLUMNS;
		MatrixCursor cursor = new MatrixCursor(columns);
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i)[1].isEmpty())
				continue;
			MatrixCursor.RowBuilder builder = cursor.newRow();
			for (String column : columns) {
				// Every column other than the name and data gets the row's 1-based place in the
				// sorted list, so _ID, CONTACT_ID and PHOTO_ID are equal, unlike the platform's
				// separately stored ids.
				if (column.equals(Phone.DISPLAY_NAME))
					builder.add(rows.get(i)[0]);
				else if (column.equals(Phone.DATA))
					builder.add(rows.get(i)[1]);
				else
					builder.add(i + 1);
			}
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
