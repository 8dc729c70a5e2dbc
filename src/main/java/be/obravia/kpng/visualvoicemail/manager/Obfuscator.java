/*
 * Converts strings to and from Base64 text, encoding the default-charset bytes and decoding the
 * bytes as UTF-8, with an empty result if UTF-8 is unsupported.
 */
package be.obravia.kpng.visualvoicemail.manager;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class Obfuscator {

    public static String obfuscate(String value) {
        return Base64.encodeToString(value.getBytes(), Base64.DEFAULT);
    }

    public static String deObfuscate(String value) {
        byte[] decode = Base64.decode(value, Base64.DEFAULT);
        String decodedValue = "";

        try {
            decodedValue = new String(decode, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        return decodedValue;
    }
}
