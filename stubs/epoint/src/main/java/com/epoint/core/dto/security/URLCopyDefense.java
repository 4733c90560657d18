/*
 * Plain stand-in for the host framework's url copy defense, which no machine here has: it marks
 * the url inside the single quotes with a defense parameter and keeps the quotes.
 */
package com.epoint.core.dto.security;

public class URLCopyDefense {
    public static String encode(String value) {
        return value.substring(0, value.length() - 1) + "&defense=" + Integer.toHexString(value.hashCode()) + "'";
    }
}
