/*
 * Encodes text for use as a URL query value; for example "a b&c" becomes "a+b%26c", with spaces as
 * plus signs.
 */
package velverix.context.utility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AdUtils {

    /**
     * URL-encodes a query value as UTF-8; null gives "".
     */
    public static String urlEncode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this raw fallback is reached only if that
            // requirement fails.
            return value;
        }
    }
}
