// Stands in for the Joget platform: string helpers (hashing, escaping, URL encoding).
package org.joget.commons.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public final class StringUtil {

    public static final String TYPE_HTML = "html";

    private StringUtil() {
    }

    /** Lower-case hex MD5 of the UTF-8 bytes; null for null. */
    public static String md5Base16(String content) {
        if (content == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Applies the replaceMap entries (key replaced by value) and then, when type contains
     * TYPE_HTML, HTML-escapes the text. Null stays null.
     */
    public static String escapeString(String inStr, String type, Map<String, String> replaceMap) {
        if (inStr == null) {
            return null;
        }
        String result = inStr;
        if (replaceMap != null) {
            for (Map.Entry<String, String> e : replaceMap.entrySet()) {
                result = result.replace(e.getKey(), e.getValue());
            }
        }
        if (type != null && type.contains(TYPE_HTML)) {
            StringBuilder sb = new StringBuilder();
            for (char c : result.toCharArray()) {
                switch (c) {
                    case '&': sb.append("&amp;"); break;
                    case '<': sb.append("&lt;"); break;
                    case '>': sb.append("&gt;"); break;
                    case '"': sb.append("&quot;"); break;
                    case '\'': sb.append("&#39;"); break;
                    default: sb.append(c);
                }
            }
            result = sb.toString();
        }
        return result;
    }

    /** URL-encodes the whole text as UTF-8 (form encoding); null stays null. */
    public static String encodeUrlParam(String url) {
        if (url == null) {
            return null;
        }
        return URLEncoder.encode(url, StandardCharsets.UTF_8);
    }
}
