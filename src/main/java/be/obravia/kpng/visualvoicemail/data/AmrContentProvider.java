/*
 * Maps the path of a content URI onto a file under the Downloads folder's "<app label>/sharing"
 * directory and opens it read-only, whatever mode is asked for. getType reports every URI as
 * audio/amr, and query, insert, delete and update change nothing, returning null or 0.
 */
package be.obravia.kpng.visualvoicemail.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves, read-only, the copies ShareManager puts in the sharing folder: the path of a content
 * URI is the file's path inside that folder.
 */
public class AmrContentProvider extends ContentProvider {

	public static String getAUTHORITY(Context context) {
		// For package "a.b" this gives "a.b.amr"; content URIs for this provider carry it as their
		// authority.
		return context.getPackageName() + ".amr";
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Context context = getContext();
		// Rebuilt on each call from the public Downloads directory and the app label, so URI path
		// "/x.amr" opens ".../<label>/sharing/x.amr".
		File sharingDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/"
				+ context.getString(context.getApplicationInfo().labelRes) + "/sharing");
		return ParcelFileDescriptor.open(new File(sharingDir, uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return "audio/amr";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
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
