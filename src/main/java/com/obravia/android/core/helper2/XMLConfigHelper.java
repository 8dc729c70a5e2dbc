package com.obravia.android.core.helper2;

/**
 * Helper to give access to string-resources defined with specific names
 * 
 */
public class XMLConfigHelper extends AbstractHelper {

	/**
	 * Lazily created on first get() with no synchronization, so two threads calling get() at once
	 * can each build an instance.
	 */
	private static XMLConfigHelper instance = null;

	public static XMLConfigHelper get() {
		if (instance == null) {
			instance = new XMLConfigHelper();
		}
		return instance;
	}

	private XMLConfigHelper() {
	}

	/**
	 * Resource names take the form config_<category>$<item>, e.g. category "api", item "url" gives
	 * "config_api$url".
	 */
	private final String getIdName(String category, String item) {
		return "config_" + category + "$" + item;
	}

	/**
	 * Lookup a string resource based on a specific configuration category and
	 * item
	 * 
	 * @param category
	 *            the category the item belongs to
	 * @param item
	 *            the item the string is related to
	 * 
	 * @return the string or blank when not found
	 */
	public final String getString(String category, String item) {
		// Delegates with an empty default, so a missing resource yields "" rather than null.
		return getString(category, item, "");
	}

	/**
	 * Lookup a string resource based on a specific configuration category and
	 * item, providing a default value when the string is not found
	 * 
	 * @param category
	 *            the category the item belongs to
	 * @param item
	 *            the item the string is related to
	 * @param defValue
	 *            a default value to return when the string is not found, null
	 *            will be returned when the default value is used and the string
	 *            is not found
	 * 
	 * @return the string or <code>defValue</code> when not found
	 */
	public final String getString(String category, String item, String defValue) {
		// A resId of 0 means no resource with that name exists; any non-zero id is treated as
		// found.
		int resId = ResourceHelper.Res.string(getIdName(category, item));
		return (resId != 0 ? getContext().getString(resId) : defValue);
	}

	/**
	 * Lookup a string resource based on a specific configuration category and
	 * item, applying formatting parameters that might have been defined for the
	 * string
	 * 
	 * @param category
	 *            the category the item belongs to
	 * @param item
	 *            the item the string is related to
	 * @param formatArgs
	 *            arguments that should be used for formatting the string when
	 *            it is found
	 * 
	 * @return the string with applied format arguments or blank when not found
	 * 
	 * @see java.util.Formatter for more information about formatting strings
	 */
	public final String getString(String category, String item, Object... formatArgs) {
		// With a trailing Object... argument, a call passing a single String third argument
		// resolves to the defValue overload, not this one.
		return getString(category, item, "", formatArgs);
	}

	/**
	 * Lookup a string resource based on a specific configuration category and
	 * item, applying formatting parameters that might have been defined for the
	 * string and providing a default value when the string is not found
	 * 
	 * @param category
	 *            the category the item belongs to
	 * @param item
	 *            the item the string is related to
	 * @param defValue
	 *            a default value to return when the string is not found, null
	 *            will be returned when the default value is used and the string
	 *            is not found
	 * @param formatArgs
	 *            arguments that should be used for formatting the string when
	 *            it is found
	 * 
	 * @return the string with applied format arguments or
	 *         <code>defValue</code> when not found
	 * 
	 * @see java.util.Formatter for more information about formatting strings
	 */
	public final String getString(String category, String item, String defValue, Object... formatArgs) {
		// formatArgs are applied only when the resource exists; defValue is returned unformatted.
		int resId = ResourceHelper.Res.string(getIdName(category, item));
		return (resId != 0 ? getContext().getString(resId, formatArgs) : defValue);
	}

	/**
	 * Lookup a string-array resource based on a specific configuration category
	 * and item
	 * 
	 * @param category
	 *            the category the item belongs to
	 * @param item
	 *            the item the string-array is related to
	 * 
	 * @return the string-array or an empty array when not found
	 */
	public final String[] getStringArray(String category, String item) {
		// As with the other lookups, a resId of 0 means no array with that name exists.
		int resId = ResourceHelper.Res.array(getIdName(category, item));
		return (resId != 0 ? getContext().getResources().getStringArray(resId) : new String[0]);
	}

	/**
	 * Lookup a boolean resource based on a specific configuration category and item
	 * @param category
	 * @param item
	 * @return the boolean or false when not found
	 */
	public final boolean getBoolean(String category, String item) {
		// A missing boolean resource reads as false.
		return getBoolean(category, item, false);
	}

	/**
	 * Lookup a boolean resource based on a specific configuration category and item, providing
	 * a default value when the resource is not found
	 * @param category
	 * @param item
	 * @param defValue
	 * @return the boolean or <code>defValue</code> when not found
	 */
	public final boolean getBoolean(String category, String item, boolean defValue) {
		int resId = ResourceHelper.Res.bool(getIdName(category, item));
		return (resId != 0 ? getContext().getResources().getBoolean(resId) : defValue);
	}

	/**
	 * Lookup a color resource based on a specific configuration category and item
	 * @param category
	 * @param item
	 * @return the color integer or white when not found
	 */
	public final int getColor(String category, String item) {
		// 0xFFFFFF has a zero alpha byte, so as an ARGB color int this default is fully
		// transparent white.
		return getColor(category, item, 0xFFFFFF);
	}

	/**
	 * Lookup a color resource based on a specific configuration category and item, providing
	 * a default value when the resource is not found
	 * @param category
	 * @param item
	 * @param defValue
	 * @return the color integer or <code>defValue</code> when not found
	 */
	public final int getColor(String category, String item, int defValue) {
		int resId = ResourceHelper.Res.color(getIdName(category, item));
		// Resources.getColor(int) resolves the color without a theme.
		return (resId != 0 ? getContext().getResources().getColor(resId) : defValue);
	}

}
