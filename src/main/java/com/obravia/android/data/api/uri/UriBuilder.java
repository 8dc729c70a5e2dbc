/*
 * Holds a URI as an authority-plus-path string and an ordered map of query parameters, so callers
 * can add, replace or drop parameters and then get a Uri back. setUri, which the constructor and
 * setUriWithoutScheme both call, splits a parsed Uri into that string and a map from
 * UriUtils.getParameters. build then joins the scheme field, the path and the map in map order.
 * The scheme field starts as an empty string, and no shown code assigns it.
 */
package com.obravia.android.data.api.uri;

import android.net.Uri;

import com.obravia.android.core.helper2.LogcatHelper;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UriBuilder {

    public static final String TAG = "base_uriBuilder";
    /**
     * Put in front of "://" by setUriWithoutScheme, getPath and build.
     */
    private String scheme = "";
    private String path = "";

    /**
     * getParameters returns a LinkedHashMap, so build writes keys in the order they had in the
     * query.
     */
    @Nullable
    Map<String, String> mParams;

    public UriBuilder(String urlTarget) {
        setUri(Uri.parse(urlTarget));
    }

    public UriBuilder setUriWithoutScheme(@NotNull String navigationPath) {
        // Adding "://" in front makes the text parse as authority then path, so "host/a?x=1"
        // yields path "host/a" and parameters {x=1}.
        setUri(Uri.parse(scheme + "://" + navigationPath));
        return this;
    }

    public UriBuilder setUri(@NotNull Uri uri) {
        // Only the authority and the path are kept, and the query goes into mParams. The given
        // uri's scheme and fragment are not stored.
        path = uri.getAuthority() + uri.getPath();
        mParams = UriUtils.getParameters(uri);
        return this;
    }

    @NotNull
    public Uri build() {
        String path = getPath();
        String parameters = "";
        boolean parameterAdded = false;
        if (mParams != null) {
            for (Map.Entry<String, String> entry : mParams.entrySet()) {
                // The first entry gets "?" and later ones get "&", so {a=1, b=} becomes "?a=1&b=".
                // Keys and values are appended as stored, with no encoding.
                parameters += parameterAdded ? "&" : "?";
                parameters += entry.getKey() + "=" + entry.getValue();
                parameterAdded = true;
            }
        } else {
            LogcatHelper.get().d(TAG, "Building a uri with null parameters ...");
        }
        return Uri.parse(scheme + "://" + path + parameters);
    }

    @Nullable
    private String getPath() {
        Uri uri = Uri.parse(scheme + "://" + path);

        return uri.getAuthority() + uri.getPath();
    }

    /**
     * The value is put even when the key is new, so the first log line is only a note. A null
     * value builds as "key=null".
     */
    public UriBuilder setArguments(@NotNull String key, @Nullable String value) {
        if(mParams != null) {
            if(!mParams.containsKey(key)) {
                LogcatHelper.get().d(TAG, "Can't set parameter ! Key : "+key+"not found");
            }

            if(mParams != null) {
                mParams.put(key, value);
                LogcatHelper.get().d(TAG, "Adding key : "+key);
            }
        } else {
            LogcatHelper.get().d(TAG, "Can't set parameter ! No parameters set, call setUri(Uri uri) FIRST !");
        }
        return this;
    }

    /**
     * Does nothing when the key is absent or mParams is null.
     */
    public UriBuilder removeArgument(@Nullable String key) {
        if (mParams != null && mParams.containsKey(key)) {
            mParams.remove(key);
            LogcatHelper.get().d(TAG, "Removed key : "+key);
        }
        return this;
    }

    public static UriBuilder Builder(String urlTarget) {
        return new UriBuilder(urlTarget);
    }


}
