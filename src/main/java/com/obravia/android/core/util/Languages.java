package com.obravia.android.core.util;

/**
 * Languages known to the library and their ISO 639-1 codes.
 */
public class Languages {

	public enum Language {
		Dutch, French, English
	}

	public static String toISO639(Language language) {
		switch (language) {
		case French:
			return "fr";
		case English:
			return "en";
		case Dutch:
		default:
			return "nl";
		}
	}
}
