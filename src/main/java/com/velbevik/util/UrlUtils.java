package com.velbevik.util;

import com.velbevik.tools.StringUtils;

import java.net.URI;
import java.net.URL;

/**
 * URL helpers.
 */
public final class UrlUtils {

    /**
     * Validates that {@code url} parses as a valid URL once an http scheme is ensured.
     */
    public static boolean isValidUrl(final String url) {
        // Null or empty input makes the URL constructor throw, which gives false.
        try {
            new URL(ensureHttp(url)).toURI();
            return true;
        } catch (final Exception e) {
            return false;
        }
    }

    /**
     * Ensures the url starts with an http scheme.
     */
    public static String ensureHttp(final String url) {
        if (StringUtils.isEmpty(url) || url.regionMatches(true, 0, "http://", 0, 7)
                || url.regionMatches(true, 0, "https://", 0, 8)) {
            return url;
        }
        return "http://" + url;
    }

    /**
     * Strips the query string and fragment from a full URL, preserving the rest.
     */
    public static String stripQuery(final String fullLink) {
        try {
            final URI uri = new URI(fullLink);
            // Dropping the query and fragment keeps the scheme, the authority (port and user info
            // included) and the path.
            return new URI(uri.getScheme(),
                    uri.getAuthority(),
                    uri.getPath(),
                    null,
                    null).toString();
        } catch (Exception e) {
            // On a syntax error only the host remains and the path is lost. Null input ends up
            // here and gives "".
            return extractDomain(fullLink, true);
        }
    }

    /**
     * Extracts just the host part from a full URL.
     *
     * @param stripSubdomainWww when true, also strips a leading "www" subdomain.
     */
    public static String extractDomain(final String fullLink, final boolean stripSubdomainWww) {
        if (StringUtils.isEmpty(fullLink)) {
            return "";
        }
        String result = fullLink;
        int i = result.indexOf("://");
        if (i != -1) {
            result = result.substring(i + 3);
        }
        i = result.indexOf('/');
        if (i != -1) {
            result = result.substring(0, i);
        }
        // The match takes "www", optional digits and a literal dot, so
        // "www2.a.com" becomes "a.com" and a port stays attached.
        return stripSubdomainWww ? result.replaceFirst("^www\\d*\\.", "") : result;
    }

    /**
     * Returns just the authority component (host[:port]) of a full URL.
     */
    public static String extractAuthority(final String fullUrl) {
        try {
            // Opaque URIs such as "mailto:" ones have no authority, so this can return null.
            return new URI(fullUrl).getAuthority();
        } catch (Exception e) {
            return extractDomain(fullUrl, false);
        }
    }
}
