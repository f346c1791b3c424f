package unnamed;

/**
 * URL checks used before a link is followed.
 */
public final class UrlUtil {

    /** Schemes the browser can open itself or hand to the platform. */
    private static final String[] SCHEMES = {"http", "https", "ext", "t", "u", "file", "photo", "tel", "wtai",
            "sms", "mailto"};

    private UrlUtil() {
    }

    /**
     * True when url can be followed: not blank, no spaces or control characters, and either
     * relative, host[:port] without a scheme, or with a known scheme (http, https, ext:, tel:, …).
     */
    public static boolean isValid(String url) {
        // A null url throws here.
        int len = url.length();
        if (len == 0) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            char c = url.charAt(i);
            // Rejects space, every control character below it and DEL; characters above 0x7F pass.
            if (c <= ' ' || c == 0x7F) {
                return false;
            }
        }
        String scheme = getScheme(url);
        if (scheme == null) {
            // Relative paths and host:port forms have no scheme and are accepted.
            return true;
        }
        String lower = scheme.toLowerCase();
        for (int i = 0; i < SCHEMES.length; i++) {
            if (SCHEMES[i].equals(lower)) {
                // a web URL needs a host after "//"
                if (lower.startsWith("http")) {
                    String rest = url.substring(scheme.length() + 1);
                    return rest.startsWith("//") && rest.length() > 2 && rest.charAt(2) != '/';
                }
                // Other schemes need text after the colon: "tel:" is rejected, "tel:1" accepted.
                return len > scheme.length() + 1;
            }
        }
        return false;
    }

    /**
     * The scheme of url (the text before the first ':' when it is made of letters, digits, '+', '-'
     * or '.', starts with a letter, and the ':' is not a port), or null for a relative URL.
     */
    private static String getScheme(String url) {
        int colon = url.indexOf(':');
        // No colon, or a colon at index 0 as in ":x", means no scheme.
        if (colon <= 0) {
            return null;
        }
        for (int i = 0; i < colon; i++) {
            char c = url.charAt(i);
            boolean letter = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
            if (i == 0 ? !letter : !(letter || (c >= '0' && c <= '9') || c == '+' || c == '-' || c == '.')) {
                return null;
            }
        }
        // "host:8080/path" has a port, not a scheme
        int p = colon + 1;
        int digits = 0;
        while (p < url.length() && url.charAt(p) >= '0' && url.charAt(p) <= '9') {
            p++;
            digits++;
        }
        // Digits followed by the end, '/' or '?' are read as a port; "tel:123" therefore also
        // returns null and isValid accepts it as schemeless.
        if (digits > 0 && (p == url.length() || url.charAt(p) == '/' || url.charAt(p) == '?')) {
            return null;
        }
        return url.substring(0, colon);
    }
}
