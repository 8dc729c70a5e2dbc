/*
 * Static string helpers for capitalising a first letter, truncating at a space with an ellipsis,
 * joining items with glue and optional affixes, turning underscore words into camel case, and
 * cutting a URL down to its host part.
 */
package com.obravia.android.core.util;

import java.util.Collection;
import java.util.Locale;

public class StringUtil {
	public static String ucfirst(String string) {
		if(string == null || string.length()<1) {
			return string;
		}
		return string.substring(0, 1).toUpperCase() + string.substring(1);
	}

	/**
	 * If the text is longer than endPos it is cut at the first space in [startPos, endPos),
	 * otherwise at endPos; for example "hello world foo" with 3 and 8 gives "hello..." rather than
	 * "hello wo...".
	 */
	public static String ellipsizeOnSpace(String original, int startPos, int endPos){
		String result = original;
		if(original.length()>endPos){
			result = original.substring(0, endPos) + "...";
			for(int i = startPos; i < endPos; i++){
				if(original.charAt(i) == ' '){
					result = original.substring(0, i) + "...";
					break;
				}
			}
			
		}	
		return result;
	}
	
	public static String implode(Collection<String> stringList, String glue, String prefix, String suffix) {
		String result = "";
		for (String one: stringList) {
			result += (prefix != null ? prefix : "") + one + (suffix != null ? suffix : "") + glue;
		}
		// Every item gets the glue appended, so the final glue is trimmed; ["a","b"] with ", ",
		// "[" and "]" gives "[a], [b]", and an empty list gives "".
		return result.length() == 0 ? result : result.substring(0, result.length() - glue.length());
	}
	
	public static String implode(String[] stringList, String glue, String prefix, String suffix) {
		String result = "";
		for (String one: stringList) {
			result += (prefix != null ? prefix : "") + one + (suffix != null ? suffix : "") + glue;
		}
		return result.length() == 0 ? result : result.substring(0, result.length() - glue.length());
	}

	/**
	 * Convert a string to CamelCase style.
	 * 
	 * Words in the original string must be divided by '_'.
	 * 
	 * @param s string in the underscore style
	 * @return string in the CamelCase style
	 */
	public static String toCamelCase(String s, Locale l) {
		String[] splitParts = s.split("_");
		String camelCaseString = "";

		for (String part : splitParts) {
			// The first part is kept as written and later parts get an upper-case first letter, so
			// "user_first_name" becomes "userFirstName".
			if(camelCaseString.length() == 0) {
				camelCaseString = part;
			} else {
				camelCaseString += StringUtil.toProperCase(part, l);
			}
		}

		return camelCaseString;
    }

	static String toProperCase(String s, Locale l) {
		return s.substring(0, 1).toUpperCase(l) +
		s.substring(1);
	}

	public static String extractAddressFromUrl(String url) {
		String host;
		int slashslash = url.indexOf("://");
		if (slashslash > 0) {
			host = url.substring(slashslash+3);
		} else {
			host = url;
		}
	
		int colon = host.indexOf(':');
		if (colon >= 0) {
			host = host.substring(0, colon);
		}
		int slash = host.indexOf('/');
		if (slash >= 0) {
			host = host.substring(0, slash);
		}
		int cross = host.indexOf('?');
		if (cross >= 0) {
			host = host.substring(0, cross);
		}
		
		return host;
	}
}
