/*
 * Checks through the application's ContentResolver under Robolectric that update and delete on a
 * per-row URI returned by insert affect that row alone, reading each row's _volume back with a
 * single-column query.
 */
package com.quabefen.SoundManagerv2.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScheduleProviderTest {
	private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * Only _volume is set, so the other columns stay null; the returned URI carries the new row's
	 * ID.
	 */
	private Uri insertVolume(int volume) {
		ContentValues values = new ContentValues();
		values.put("_volume", volume);
		return cr.insert(ScheduleProvider.CONTENT_URI, values);
	}

	// -1 when the URI names no row
	private int volumeOf(Uri uri) {
		Cursor cursor = cr.query(uri, new String[] { "_volume" }, null, null, null);
		// moveToFirst returns false on an empty cursor, which is what a deleted or unknown ID
		// yields.
		int volume = cursor.moveToFirst() ? cursor.getInt(0) : -1;
		cursor.close();
		return volume;
	}

	@Test
	public void updateAndDeleteTouchOnlyTheNamedRow() {
		// Two rows show that the URI's ID picks the target: second keeps 3 while first becomes 6
		// and then disappears.
		Uri first = insertVolume(2), second = insertVolume(3);
		ContentValues values = new ContentValues();
		values.put("_volume", 6);

		// A count of 1 means exactly one row matched the ID.
		assertEquals(1, cr.update(first, values, null, null));
		assertEquals(6, volumeOf(first));
		assertEquals(3, volumeOf(second));

		assertEquals(1, cr.delete(first, null, null));
		assertEquals(-1, volumeOf(first));
		assertEquals(3, volumeOf(second));
	}
}
