/*
 * Holds a point in time as a long, read from either a numeric string or ISO 8601 text, and
 * serializes it back as a plain number.
 */
package com.obravia.android.core.util;

import com.obravia.android.core.data.orm.serializer.core.SerializableTextFieldType;

import java.text.ParseException;

public class ISO8601Date {
	private long value;
	
	/**
	 * A null string gives 0.
	 */
	public ISO8601Date(String pDateStr) {
		if(pDateStr != null)		
			setValue(pDateStr);
		else
			setValue(0);
	}
	
	public ISO8601Date(long pDate) {		
		setValue(pDate);        	
	}
	
	public long getValue() {
		return value;
	}
	
	public void setValue(long pDate) {
		value = pDate;
	}
	
	/**
	 * A plain number such as "12345" is kept as it is. Otherwise the ISO8601 parse gives epoch
	 * milliseconds, and text that neither can read yields 0.
	 */
	public void setValue(String pDate) {
		try {
			long stamp = Long.parseLong(pDate);		
			setValue(stamp);
			return;
		} catch (NumberFormatException e) {
			// is not a timestamp...
		}		
		
		// try to parse as string
		try {			
			setValue(ISO8601.toCalendar(pDate).getTimeInMillis());
		} catch (ParseException e) {
			// fail
			setValue(0);			
		}
	}
	
	public static class ISO8601DateSerializer extends SerializableTextFieldType<ISO8601Date>{

		@Override
		public ISO8601Date deserialize(String pValue) {
			return new ISO8601Date(pValue);
		}

		@Override
		public String serialize(Object pObject) {			
			// Writes the long as decimal text, which deserialize reads back through the numeric
			// branch.
			return "" + ((ISO8601Date) pObject).getValue();
		}
		
		@Override
		public boolean canSerialize(Class<?> pClass)
	    {	    	
	          // Matches this exact class only, not subclasses.
	          return ISO8601Date.class.equals(pClass);
	    }
		
	}
}
