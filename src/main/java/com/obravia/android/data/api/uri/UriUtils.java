/*
 * Splits a Uri's query, still in its encoded form, into an ordered key-to-value map. It can also
 * rebuild a Uri without one chosen parameter.
 */
package com.obravia.android.data.api.uri;

import android.net.Uri;

import com.obravia.android.core.helper2.LogcatHelper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UriUtils
{
    private static final String TAG = "Obravia_ri_utils";

    /**
     * Splits on "&" and then on "=". For "a=1&b&c=x=y", this yields {a=1, b=""}. The bare b gets
     * an empty value, and c is skipped because it splits into three parts. "a=" also gives a="",
     * because split drops the trailing empty part. The key-only branch puts without the duplicate
     * check, so a later bare key replaces an earlier value.
     */
    @NotNull
    public static Map<String, String> getParameters(@Nullable Uri uri)
    {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
		
		if (uri != null && uri.getEncodedQuery() != null)
		{
			String[] pairs = uri.getEncodedQuery().split("&");
			
			for (String pair : pairs)
			{
				String[] keyValue = pair.split("=");
				
				if (keyValue.length == 2)
				{
					String key = keyValue[0];
					String value = keyValue[1];
					
					if (parameters.containsKey(key))
					{
						LogcatHelper.Logcat.d(TAG, "Query parameter with name \"" + key + "\" already added !");
					}
					else
					{
						parameters.put(key, value);
					}
				}
				else if (keyValue.length == 1)
				{
					LogcatHelper.Logcat.d(TAG, "Query parameter with only key, add value empty");
					parameters.put(keyValue[0],"");
				}
				else
				{
					LogcatHelper.Logcat.d(TAG, "Parsing query parameters with length not 2 ... not a key value pair.");
				}
			}
		}
		
		return parameters;
    }
	
	public static Uri removeParameterFromUri(Uri uri, String key)
	{
		Map<String, String> parameters = getParameters(uri);
		
		String query = uri.getEncodedQuery();
		// a uri without a query has nothing to strip
		String output = query != null ? uri.toString().replace(query, "").replace("?", "") : uri.toString();
		
		if (parameters.containsKey(key))
		{
			parameters.remove(key);
		}
		
		int i = 0;
		
		// Counter i gives the first pair "?" and each later pair "&".
		for (Map.Entry<String, String> pair : parameters.entrySet())
		{
			if (i == 0)
			{
				output += "?";
			}
			else
			{
				output += "&";
			}
			output += pair.getKey() + "=" + pair.getValue();
			i++;
		}
		
		return Uri.parse(output);
	}
}
