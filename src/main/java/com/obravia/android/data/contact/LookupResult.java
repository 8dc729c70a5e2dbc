/*
 * Holds one contact row: its id, its display name, and either a thumbnail URI string (API 11 and
 * later) or a numeric photo id (older). It turns these into a URI for the contact's photo.
 */
package com.obravia.android.data.contact;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.ContactsContract;

import org.jetbrains.annotations.Nullable;

public class LookupResult
{
    /**
     * A value of -1 marks an unset id or photo id. getContactThumbUri treats a photo id of 0 or
     * less as no photo.
     */
    private long mContactId = -1;
    private String userName = "";
    private Uri mContactThumbUri = null;
    private long mPhotoId = -1;
   
    /**
     * Used for pre-API-11 rows. mContactThumbUri stays null.
     */
    public LookupResult(long contactId, String userName, long photoId)
    {
        this.mContactId = contactId;
        this.userName = userName;
		this.mPhotoId = photoId;
    }
	
	/**
	 * A null string leaves mContactThumbUri null, and mPhotoId stays -1.
	 */
	@SuppressLint("InlinedApi")
	public LookupResult(long contactId, String userName, String contactThumbUri)
	{
		this.mContactId = contactId;
        this.userName = userName;
        
        if (contactThumbUri != null)
        {
            mContactThumbUri = Uri.parse(contactThumbUri);
        }
	}
	
	public long getContactId()
	{
		return mContactId;
	}
	
	public void setContactId(long contactId)
	{
		mContactId = contactId;
	}

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    @Nullable
    public Uri getContactThumbUri() 
    {
    	
    	if (android.os.Build.VERSION.SDK_INT >=  android.os.Build.VERSION_CODES.HONEYCOMB)
        {
    		return mContactThumbUri;
        }
    	else if (mPhotoId > 0)
        {
    		return Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mContactId), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		}
        else
        {
    		return null;
        }
	}
}
