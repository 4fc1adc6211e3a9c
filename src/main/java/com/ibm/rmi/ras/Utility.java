package com.ibm.rmi.ras;

/**
 * Messages of the ORB's message bundle.
 */
public final class Utility
{
    private static final java.util.Properties messages = new java.util.Properties();

    static {
        try (java.io.InputStream in = Utility.class.getResourceAsStream("messages.properties")) {
            if (in != null)
                messages.load(in);
        } catch (java.io.IOException ex) {
        }
    }

    private Utility()
    {
    }

    /**
     * Returns the key itself when the bundle has no such message.
     */
    public static String getMessage(String key)
    {
        return messages.getProperty(key, key);
    }
}
