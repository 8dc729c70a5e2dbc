package com.obravia.android.data.contact;

/**
 * One phone number of a contact, as read from ContactsContract.CommonDataKinds.Phone: the number,
 * its type and its custom label.
 */
public class PhoneNumber
{
    private final String mNumber;
    private final int mType;
    private final String mLabel;

    public PhoneNumber(String number, int type, String label)
    {
        mNumber = number;
        mType = type;
        mLabel = label;
    }
}
