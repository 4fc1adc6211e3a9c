/*
 * Length checks for property keys, values and URLs: each returns false for null and true up to its
 * limit, so a 1024-character key passes and a 1025-character one fails.
 */
package com.ibm.rmi.util;

/**
 * Length limits for property keys, values and URLs.
 */
public final class Validator
{
    public static final int MAX_PROPERTY_KEY_LENGTH = 1024;
    public static final int MAX_PROPERTY_VALUE_LENGTH = 8192;
    public static final int MAX_URL_LENGTH = 8192;

    private Validator()
    {
    }

    public static boolean isValidPropertyKeyLength(String key)
    {
        return key != null && key.length() <= MAX_PROPERTY_KEY_LENGTH;
    }

    public static boolean isValidPropertyValueLength(String value)
    {
        return value != null && value.length() <= MAX_PROPERTY_VALUE_LENGTH;
    }

    public static boolean isValidURLLength(String url)
    {
        return url != null && url.length() <= MAX_URL_LENGTH;
    }
}
