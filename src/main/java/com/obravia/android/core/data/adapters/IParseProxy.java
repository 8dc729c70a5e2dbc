/*
 * Turns an item and its list position into the value a view binds.
 */
package com.obravia.android.core.data.adapters;

public interface IParseProxy<T, U> {
	U onParse(int position, T data);
}
