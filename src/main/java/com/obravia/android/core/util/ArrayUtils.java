/*
 * Concatenates any number of object arrays, in argument order, into one new Object array, skipping
 * null arrays.
 */
package com.obravia.android.core.util;

public class ArrayUtils {
	public static Object[] mergeArrays(Object[]... arrays) {
	    int size = 0, index = 0;

	    // The first pass sizes the result so it is allocated only once.
	    for (Object[] array : arrays)
	        if (array != null)
	            size += array.length;

	    Object[] mergedArray = new Object[size];

	    for (Object[] array : arrays)
	        if (array != null)
	            for (Object o : array)
	                mergedArray[index++] = o;

	    return mergedArray;
	}
}
