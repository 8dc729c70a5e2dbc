/*
 * Builds a mail-compose intent from a mailto URI. Only spaces are escaped, so the subject "Hi
 * there" becomes Hi%20there.
 */
package com.obravia.android.core.util;

import android.content.Intent;
import android.net.Uri;

public class IntentUtil {
	public static Intent createMailIntent(String pMail, String pSubject) {
		String lURI = "mailto:"+ pMail + "?subject=" + pSubject;
		lURI = lURI.replace(" ", "%20");
		
		Intent lIntent = new Intent(Intent.ACTION_SENDTO);
		lIntent.setData(Uri.parse(lURI));
		
		return lIntent;
	}
}
