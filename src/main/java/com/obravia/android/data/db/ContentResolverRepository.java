package com.obravia.android.data.db;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.obravia.android.core.data.orm.util.OrderBy;
import com.obravia.android.core.data.orm.util.filter.IFilter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds one shared instance for the whole process; the first caller's context is the one kept for
 * every later query.
 */
public class ContentResolverRepository {
	
	private static ContentResolverRepository mInstance;
	private Context mContext;
	
	/**
	 * Return the singleton of the class
	 * @param context the context to use
	 * @return the ContentResolverRepository 
	 */
	public static ContentResolverRepository getInstance(@NotNull Context context) {
		// Lazy creation without synchronization; later calls ignore their context argument.
		if(mInstance == null) {
			mInstance = new ContentResolverRepository(context);
		}
		
		return mInstance;
	}
	
	private ContentResolverRepository(@NotNull Context context) {
		mContext = context;
	}
	
	/**
	 * Query a ContentResolver with params
	 * @param uri the uri to query
	 * @param projection the fields
	 * @param whereFilter the filter
	 * @param orderBy the order by
	 * @return the cursor with results
	 */
	@Nullable
	public Cursor query(@NotNull Uri uri, @Nullable String[] projection, @Nullable IFilter whereFilter, @Nullable OrderBy orderBy) {
		// With no filter both selection and args stay null, so the provider returns every row.
		String selectionString = null;
		Object[] selectionArgs = null;
		if(whereFilter != null) {
			selectionString = whereFilter.getSelectionString();
			selectionArgs = whereFilter.getValues();
		}
		
		// Filter values are cast from Object[] to String[], which only succeeds when the filter
		// returns an actual String array; a null orderBy leaves the provider's default sort order.
		return mContext.getContentResolver().query(uri, projection, selectionString, (String[])selectionArgs, (orderBy != null ? orderBy.toString() : null));
	}
}
