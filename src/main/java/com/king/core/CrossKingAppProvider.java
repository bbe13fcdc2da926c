package com.king.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

/**
 * Read-only provider that tells other apps that this app is installed and which version it is:
 * every query answers one row with the package name and the version code.
 */
public class CrossKingAppProvider extends ContentProvider {
	private static final String TAG = "FictionFactory";

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] { "package_name", "version_code" });
		String packageName = getContext().getPackageName();
		int versionCode = 0;
		try {
			versionCode = getContext().getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, "CrossKingAppProvider: " + e.toString());
		}
		cursor.addRow(new Object[] { packageName, versionCode });
		return cursor;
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
