package com.galdafen.trace.structure;

/**
 * Text helpers for trace values.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Turns the references &amp;lt; &amp;gt; &amp;amp; &amp;quot; and &amp;apos; back into
     * their characters and, when numeric is set, character references such as &amp;#60; and
     * &amp;#x3C; too. Unknown or broken references stay as they are; null gives null.
     */
    public static String decodeXML(String s, boolean numeric) {
        if (s == null || s.indexOf('&') < 0) {
            return s;
        }
        StringBuffer result = new StringBuffer(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int end = c == '&' ? s.indexOf(';', i) : -1;
            String decoded = end > i ? decodeReference(s.substring(i + 1, end), numeric) : null;
            if (decoded == null) {
                result.append(c);
                i++;
            } else {
                result.append(decoded);
                i = end + 1;
            }
        }
        return result.toString();
    }

    private static String decodeReference(String name, boolean numeric) {
        if ("lt".equals(name)) return "<";
        if ("gt".equals(name)) return ">";
        if ("amp".equals(name)) return "&";
        if ("quot".equals(name)) return "\"";
        if ("apos".equals(name)) return "'";
        if (numeric && name.startsWith("#")) {
            try {
                int code = name.startsWith("#x") || name.startsWith("#X")
                        ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
                return new String(Character.toChars(code));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }
}
