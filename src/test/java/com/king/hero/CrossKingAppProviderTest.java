/*
 * Queries the provider by its authority through the content resolver, as another app would, and
 * expects exactly one row that names this package and carries version code 1.
 */
package com.king.hero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrossKingAppProviderTest {
	@Test
	public void anotherAppSeesThisAppAndItsVersion() {
		Uri uri = Uri.parse("content://com.king.hero.CrossKingAppProvider");
		try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
			assertEquals(1, cursor.getCount());
			assertTrue(cursor.moveToFirst());
			assertEquals("com.king.hero", cursor.getString(cursor.getColumnIndexOrThrow("package_name")));
			// A version code of 0 here would mean the provider's package lookup failed.
			assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow("version_code")));
		}
	}
}
