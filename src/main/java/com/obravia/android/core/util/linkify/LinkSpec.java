package com.obravia.android.core.util.linkify;

/**
 * Helper class to handle link specs
 */
class LinkSpec {
	/**
	 * The link target and its character range in the text.
	 */
	String url;
	int start;
	int end;
}
