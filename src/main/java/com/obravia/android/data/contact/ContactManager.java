/*
 * Reads device contacts and their phone numbers through ContentResolverRepository. It wraps the
 * resulting cursors as observable collections of LookupResult or PhoneNumber, or as a
 * BindableViewAdapter for a layout. The two cursor methods pick a contacts URI from a filter
 * string and a column set from the API level. getContactCollection reads those same columns back
 * by name, so both must use the same array for a given SDK_INT. getContactForPhoneNumber chains
 * the search, the collection and the first item, then closes the cursor. One instance is shared
 * per process.
 */
package com.obravia.android.data.contact;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.obravia.android.core.data.adapters.BindableViewAdapter;
import com.obravia.android.core.data.observable.ObservableCollection;
import com.obravia.android.core.data.observable.ObservableContentResolverCollection;
import com.obravia.android.core.data.orm.util.Order;
import com.obravia.android.core.data.orm.util.OrderBy;
import com.obravia.android.core.data.orm.util.filter.EqualsFilter;
import com.obravia.android.core.data.orm.util.filter.IFilter;
import com.obravia.android.core.helper2.LogcatHelper;
import com.obravia.android.data.db.ContentResolverRepository;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This is a simple implementation of the
 * ContactManager that manages every user contact
 * from the device.
 *
 * NOTE: add the following line to your AndroidManifest.xml:
 *
 * <uses-permission android:name="android.permission.READ_CONTACTS" />
 *
 */

public class ContactManager {

    private static final String TAG = "Obravia_contact";

    private Context mContext;

    /**
     * Created on first use. Later calls return it and ignore their own context, so the first
     * Context passed stays referenced by this static field.
     */
    private static ContactManager mInstance = null;

    public static ContactManager getInstance(@NotNull Context context) {
        if (mInstance == null) {
            mInstance = new ContactManager(context);
        }

        return mInstance;
    }

    private ContactManager(@NotNull Context context) {
        mContext = context;
    }
	
	/**
	 * A null cursor, or a SecurityException while wrapping it, falls through to an adapter built
	 * with no collection.
	 */
	@NotNull
	public BindableViewAdapter<LookupResult> getContactList(@Nullable Cursor dataCursor, @NotNull int layoutResourceId)
    {
        if (dataCursor != null)
        {
            try
            {
                ObservableCollection<LookupResult> collection = getContactCollection(dataCursor);

                return new BindableViewAdapter<LookupResult>(mContext, layoutResourceId, collection);
            }
            catch (SecurityException e)
            {
                LogcatHelper.get().d(TAG, "Unable to load contacts, you probable forgot -> " +
                        "uses-permission android:name=\"android.permission.READ_CONTACTS\"");
            }

        }
        return new BindableViewAdapter<LookupResult>(mContext, layoutResourceId);
    }
	
	/**
	 * Column indexes are looked up once and captured by the anonymous collection, whose getItem
	 * reads the row its cursor is positioned on. The cursor must have been queried with the
	 * matching column array, or getColumnIndex returns -1.
	 */
	public ObservableCollection<LookupResult> getContactCollection(@Nullable Cursor cursor)
	{
		ObservableCollection<LookupResult> collection;
		
		// From Honeycomb (API 11) on, the third column is read as a thumbnail URI string, which
		// selects the String constructor of LookupResult. Before that, it is read as a numeric
		// photo id, which selects the long constructor.
		if (android.os.Build.VERSION.SDK_INT >=  android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			final int COLUMN_ID_INDEX = cursor.getColumnIndex(CONTACT_COLUMNS[0]);
			final int COLUMN_DISPLAY_NAME_INDEX = cursor.getColumnIndex(CONTACT_COLUMNS[1]);
			final int COLUMN_PHOTO_ID_INDEX = cursor.getColumnIndex(CONTACT_COLUMNS[2]);
			
			collection = new ObservableContentResolverCollection<LookupResult>(cursor)
			{
				@NotNull
				@Override
				public LookupResult getItem()
				{
					return new LookupResult(this.getCursor().getLong(COLUMN_ID_INDEX), this.getCursor().getString(COLUMN_DISPLAY_NAME_INDEX), this.getCursor().getString(COLUMN_PHOTO_ID_INDEX));
				}
			};
		}
		else
		{
			final int COLUMN_ID_INDEX = cursor.getColumnIndex(CONTACT_COLUMNS_PRE_V11[0]);
			final int COLUMN_DISPLAY_NAME_INDEX = cursor.getColumnIndex(CONTACT_COLUMNS_PRE_V11[1]);
			final int COLUMN_PHOTO_ID_INDEX = cursor.getColumnIndex(CONTACT_COLUMNS_PRE_V11[2]);
			
			collection = new ObservableContentResolverCollection<LookupResult>(cursor)
			{
				@NotNull
				@Override
				public LookupResult getItem()
				{
					return new LookupResult(this.getCursor().getLong(COLUMN_ID_INDEX), this.getCursor().getString(COLUMN_DISPLAY_NAME_INDEX), this.getCursor().getLong(COLUMN_PHOTO_ID_INDEX));
				}
			};
		}
		
		return collection;
	}
	
	@Nullable
    public Cursor getContactCursor(@Nullable String filter, @Nullable IFilter where, @Nullable OrderBy orderBy)
    {
		Uri uri;
		
		// An empty or null filter queries all contacts. Otherwise the text is URI-encoded and
		// appended as a path segment, so "Ann Lee" becomes "Ann%20Lee".
		if (TextUtils.isEmpty(filter) == true)
		{
			uri = ContactsContract.Contacts.CONTENT_URI;
		}
		else
		{
			uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(filter));
		}
		
		// The projection follows the same API check as getContactCollection, so the column names
		// line up.
		return ContentResolverRepository.getInstance(mContext).query(uri, android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ? CONTACT_COLUMNS : CONTACT_COLUMNS_PRE_V11, where, orderBy);
	}

    /**
     * Works like getContactCursor, but a non-empty filter is appended to the PhoneLookup filter
     * URI. The same contact column arrays are requested.
     */
    @Nullable
    public Cursor searchContactCursorByPhoneNumber(@Nullable String filter, @Nullable IFilter where, @Nullable OrderBy orderBy)
    {
		Uri uri;
		
		if (TextUtils.isEmpty(filter) == true)
		{
			uri = ContactsContract.Contacts.CONTENT_URI;
		}
		else
		{
			uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(filter));
		}
		
		return ContentResolverRepository.getInstance(mContext).query(uri, android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ? CONTACT_COLUMNS : CONTACT_COLUMNS_PRE_V11, where, orderBy);
	}

    @Nullable
    public ObservableCollection<PhoneNumber> getPhoneNumbersForContact(long contactId)
    {
        // Matches Phone rows whose contact_id equals the given id. The query sorts them ascending
        // by LABEL, which is PHONE_COLUMNS[2].
        EqualsFilter filter = new EqualsFilter("contact_id", new String[] { String.valueOf(contactId) });

        ObservableCollection<PhoneNumber> collection = null;

        Cursor cursor = ContentResolverRepository.getInstance(mContext).query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONE_COLUMNS, filter, OrderBy.create(PHONE_COLUMNS[2], Order.ASC));
        
        // A null cursor leaves the collection null, which is why the method is @Nullable.
        if (cursor != null)
        {
            final int COLUMN_INDEX_NUMBER = cursor.getColumnIndex(PHONE_COLUMNS[0]);
        	final int COLUMN_INDEX_TYPE = cursor.getColumnIndex(PHONE_COLUMNS[1]);
            final int COLUMN_INDEX_LABEL = cursor.getColumnIndex(PHONE_COLUMNS[2]);
            
            collection = new ObservableContentResolverCollection<PhoneNumber>(cursor)
            {
                @NotNull
                @Override
                public PhoneNumber getItem()
                {
                    // Reads from the captured local cursor, the same one handed to the collection.
                    return new PhoneNumber(cursor.getString(COLUMN_INDEX_NUMBER), cursor.getInt(COLUMN_INDEX_TYPE), cursor.getString(COLUMN_INDEX_LABEL));
                }
            };
        }
		
		return collection;
	}
	
	/**
	 * Returns the first contact that the phone-number search finds, or null when the collection is
	 * empty.
	 */
	@Nullable
	public LookupResult getContactForPhoneNumber(@NotNull String phoneNumber)
	{
		LookupResult output = null;
		
		Cursor cursor = searchContactCursorByPhoneNumber(phoneNumber, null, null);
		
		ObservableCollection<LookupResult> contacts = getContactCollection(cursor);
		
		if (contacts.size() > 0)
        {
			output = contacts.getItem(0);
		}
		
		// The cursor is closed whether or not a match was found.
		if (cursor.isClosed() == false)
		{
			try
			{
				cursor.close();
			}
			catch (Exception e) {}
		}
		
		return output;
	}
	
	/**
	 * Used below API 11. Its order gives index 0 the id, 1 the name and 2 the numeric photo id
	 * read with getLong.
	 */
	private static final String[] CONTACT_COLUMNS_PRE_V11 = {
		ContactsContract.CommonDataKinds.Phone._ID,
		ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
		ContactsContract.CommonDataKinds.Photo.PHOTO_ID
	};
	
	/**
	 * PHOTO_THUMBNAIL_URI is an API 11 constant, and this array is only selected when SDK_INT is
	 * at least HONEYCOMB.
	 */
	@SuppressLint("InlinedApi")
	private static final String[] CONTACT_COLUMNS = {
		ContactsContract.Contacts._ID,
		ContactsContract.Contacts.DISPLAY_NAME,
		ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
	};
	
	/**
	 * Index order matches the reads in getPhoneNumbersForContact. The LABEL entry also sets the
	 * sort column.
	 */
	private static final String[] PHONE_COLUMNS = {
        ContactsContract.CommonDataKinds.Phone.NUMBER,
        ContactsContract.CommonDataKinds.Phone.TYPE,
        ContactsContract.CommonDataKinds.Phone.LABEL
	};
}
