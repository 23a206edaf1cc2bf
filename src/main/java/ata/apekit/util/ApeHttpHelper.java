/*
 * Helpers for building HTTP request bodies by hand.
 */
package ata.apekit.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;

public class ApeHttpHelper {
    /**
     * Form-encodes every value under the same key: key=1&key=2&key=3.
     */
    public static String formEncodeList(Collection<Integer> values, String key) {
        String encodedKey;
        try {
            // Only the key is URL-encoded, since the values are integers and need none; UTF-8 is a
            // charset every Java platform must support, so the catch cannot run.
            encodedKey = URLEncoder.encode(key, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
        StringBuilder sb = new StringBuilder();
        // An empty collection yields an empty string, and a null element is written as key=null.
        for (Integer value : values) {
            if (sb.length() > 0)
                sb.append('&');
            sb.append(encodedKey).append('=').append(value);
        }
        return sb.toString();
    }
}
