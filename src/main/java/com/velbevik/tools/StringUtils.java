package com.velbevik.tools;

import android.text.Html;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Null-safe string, number and list helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Null, or text, a collection, a map, an array or a JSON array with nothing in it.
     */
    public static boolean isEmpty(Object value) {
        if (value == null || JSONObject.NULL.equals(value)) {
            return true;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value instanceof JSONArray) {
            return ((JSONArray) value).length() == 0;
        }
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        return false;
    }

    /**
     * Null, empty or whitespace only.
     */
    public static boolean isBlank(CharSequence value) {
        if (value == null) {
            return true;
        }
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isWhitespace(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null gives "", anything else its toString().
     */
    public static String nullToEmpty(Object value) {
        return value == null ? "" : value.toString();
    }

    public static String toStringOrNull(Object value) {
        return value == null ? null : value.toString();
    }

    public static String defaultIfEmpty(String value, String fallback) {
        return isEmpty(value) ? fallback : value;
    }

    public static String firstNonBlank(String value, String fallback) {
        return isBlank(value) ? fallback : value;
    }

    /**
     * Null gives "".
     */
    public static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Strips accents and other combining marks: "Café" gives "Cafe". Null gives "".
     */
    public static String normalize(String value) {
        if (value == null) {
            return "";
        }
        return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
    }

    /**
     * Trimmed; null and the text "null" (what JSONObject.optString gives for a JSON null) give "".
     */
    public static String clean(String value) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        return "null".equals(trimmed) ? "" : trimmed;
    }

    /**
     * Keeps letters, digits, spaces, '.', '-' and '_', so the value can go into a URL template or
     * an address; null gives "".
     */
    public static String sanitize(String value) {
        if (value == null) {
            return "";
        }
        return value.replaceAll("[^\\p{L}\\p{N} ._-]", "").trim();
    }

    /**
     * Drops HTML tags and decodes entities; null gives "".
     */
    public static String toPlainText(String value) {
        if (isEmpty(value)) {
            return "";
        }
        return Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY).toString().trim();
    }

    /**
     * Upper-cases the first character only.
     */
    public static String capitalize(String value) {
        if (isEmpty(value)) {
            return nullToEmpty(value);
        }
        return value.substring(0, 1).toUpperCase(Locale.getDefault()) + value.substring(1);
    }

    /**
     * "NEW YORK" and "new york" both give "New York".
     */
    public static String toTitleCase(String value) {
        if (isEmpty(value)) {
            return nullToEmpty(value);
        }
        StringBuilder result = new StringBuilder(value.length());
        boolean startOfWord = true;
        for (char c : value.toCharArray()) {
            if (Character.isWhitespace(c) || c == '-') {
                startOfWord = true;
                result.append(c);
            } else if (startOfWord) {
                result.append(Character.toTitleCase(c));
                startOfWord = false;
            } else {
                result.append(Character.toLowerCase(c));
            }
        }
        return result.toString();
    }

    /**
     * Doubles single quotes for use inside a quoted SQL literal; null gives "".
     */
    public static String escapeForSql(String value) {
        return value == null ? "" : value.replace("'", "''");
    }

    /**
     * Removes one trailing occurrence of suffix; null gives "".
     */
    public static String removeTrailing(String suffix, String value) {
        if (value == null) {
            return "";
        }
        if (!isEmpty(suffix) && value.endsWith(suffix)) {
            return value.substring(0, value.length() - suffix.length());
        }
        return value;
    }

    public static int toInt(Object value) {
        return toInt(value, 0);
    }

    /**
     * Numbers are truncated; text is trimmed and parsed; null or unparseable text gives fallback.
     */
    public static int toInt(Object value, int fallback) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public static double parseDoubleOr(Object value, double fallback) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value == null) {
            return fallback;
        }
        try {
            return Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * A Boolean gives its value, a number is true when not 0, and text is true for "true" (any
     * case) or "1".
     */
    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if (value == null) {
            return false;
        }
        String text = value.toString().trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    /**
     * A new random id (UUID text).
     */
    public static String generateId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Comma-separated, without spaces or quotes: [1, 2, 3] gives "1,2,3".
     */
    public static String join(Collection<?> values) {
        StringBuilder result = new StringBuilder();
        if (values != null) {
            for (Object value : values) {
                if (result.length() > 0) {
                    result.append(',');
                }
                result.append(value);
            }
        }
        return result.toString();
    }

    public static String join(Object[] values) {
        return join(values == null ? null : Arrays.asList(values));
    }

    /**
     * Joins a base URL and a path with exactly one '/' between them.
     */
    public static String join(String base, String path) {
        String start = nullToEmpty(base);
        String end = nullToEmpty(path);
        if (start.isEmpty() || end.isEmpty()) {
            return start + end;
        }
        boolean slashAtEnd = start.endsWith("/");
        boolean slashAtStart = end.startsWith("/");
        if (slashAtEnd && slashAtStart) {
            return start + end.substring(1);
        }
        if (!slashAtEnd && !slashAtStart) {
            return start + "/" + end;
        }
        return start + end;
    }

    /**
     * Bind arguments for a SQL statement, as text in list order; a null item stays null.
     */
    public static String[] toArgs(List<?> values) {
        if (values == null) {
            return new String[0];
        }
        String[] args = new String[values.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = toStringOrNull(values.get(i));
        }
        return args;
    }

    public static <T> ArrayList<T> toList(T[] values) {
        ArrayList<T> result = new ArrayList<>();
        if (values != null) {
            result.addAll(Arrays.asList(values));
        }
        return result;
    }

    /**
     * Splits a comma-separated value into trimmed, non-empty items. An empty value gives fallback.
     */
    public static ArrayList<String> split(String value, ArrayList<String> fallback) {
        if (isBlank(value)) {
            return fallback;
        }
        ArrayList<String> result = new ArrayList<>();
        for (String item : value.split(",")) {
            if (!isBlank(item)) {
                result.add(item.trim());
            }
        }
        return result;
    }

    public static boolean isValidIndex(int position, List<?> values) {
        return values != null && position >= 0 && position < values.size();
    }

    /**
     * The item at position, or null when the position is out of range.
     */
    public static <T> T safeGet(int position, List<T> values) {
        return isValidIndex(position, values) ? values.get(position) : null;
    }

    /**
     * The message of a server error body, on its own line: the "message" or "error" field of a
     * JSON body, or the body itself. An empty body gives "".
     */
    public static String getMessage(String body) {
        if (isBlank(body)) {
            return "";
        }
        String message = body.trim();
        try {
            JSONObject json = new JSONObject(message);
            message = json.optString("message", json.optString("error", message));
        } catch (Exception e) {
            // Not JSON: the body is the message.
        }
        return isBlank(message) ? "" : "\n" + message;
    }
}
