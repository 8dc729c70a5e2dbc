/*
 * Looks up a phone number in the Android contacts provider and returns its display name, ids and a
 * contact badge URI. When there is no match, it returns the unknown-user label and ids of -1. The
 * columns requested are chosen once in the constructor according to the SDK level.
 */
package be.obravia.kpng.visualvoicemail.manager;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import be.obravia.kpng.visualvoicemail.R;

public class ContactManager {

    private static ContactManager mInstance = null;

    /**
     * Without a match this object keeps its defaults: the unknown label, -1 ids, isKnown false and
     * a null badge URI.
     */
    public class ContactLookup {
        /**
         * Reads the enclosing instance's mUserUnknown each time a lookup object is created, which
         * is after the constructor has set it.
         */
        public String name = mUserUnknown;

        public long mPhotoId = -1;

        public Boolean isKnown = false;

        public long mContactId = -1;

        public Uri mContactBadgeUri;
    }

    private Context mContext;

    /**
     * PHOTO_URI is only requested on Honeycomb and later.
     */
    private String[] PHOTO_ID_PROJECTION = null;

    private String mUserUnknown = "";

    public static ContactManager getInstance(Context iContext) {
        if(mInstance == null) {
            mInstance = new ContactManager(iContext);
        }
        return mInstance;
    }

    private ContactManager(Context iContext) {
        mContext = iContext;
        mUserUnknown = iContext.getString(R.string.dashboard_user_unknown);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            PHOTO_ID_PROJECTION = new String[] {
                    ContactsContract.PhoneLookup.PHOTO_ID,
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup._ID,
                    ContactsContract.Contacts.PHOTO_URI,
            };
        } else {
            PHOTO_ID_PROJECTION = new String[] {
                    ContactsContract.PhoneLookup.PHOTO_ID,
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup._ID,
            };
        }
    }

    /**
     * Encodes the number into the PhoneLookup filter URI, sorts the rows by display name and reads
     * only the first. If two contacts share the number, the alphabetically first one wins.
     */
    public ContactLookup getNamePhotoForPhoneNumber(String iPhoneNumber) {

        ContactLookup output = new ContactLookup();

        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(iPhoneNumber));
        Cursor c =  mContext.getContentResolver().query(uri, PHOTO_ID_PROJECTION, null, null, ContactsContract.PhoneLookup.DISPLAY_NAME + " ASC");
        try {
            if (null != c && c.moveToFirst()) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    output.isKnown = true;
                    // The badge URI is the contact's _ID appended to Contacts.CONTENT_URI.
                    output.mContactBadgeUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, c.getString(c.getColumnIndex(ContactsContract.PhoneLookup._ID)));
                    output.name = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    output.mContactId = c.getLong(c.getColumnIndex(ContactsContract.PhoneLookup._ID));
                    output.mPhotoId = c.getInt(c.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_ID));
                } else {
                    output.isKnown = true;
                    output.mContactBadgeUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, c.getString(c.getColumnIndex(ContactsContract.PhoneLookup._ID)));
                    output.name = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    output.mContactId = c.getLong(c.getColumnIndex(ContactsContract.PhoneLookup._ID));
                    output.mPhotoId = c.getInt(c.getColumnIndex(ContactsContract.PhoneLookup._ID));
                }
            }
        } finally {
            // The cursor is closed even if reading throws; a null cursor leaves the defaults in
            // place.
            if (null != c && !c.isClosed()) {
                c.close();
            }
        }
        return output;
    }

}
