/*
 * Turns a corbaloc URL into an object reference in two stages: the constructor parses the text
 * once, and resolve later uses the ORB. Parsing yields either an initial-reference name for rir
 * addressing or one IIOP profile per comma-separated address, all sharing the same percent-decoded
 * object key. Parse errors surface as BAD_PARAM naming the URL. resolve either asks the ORB for
 * the initial reference or builds references from the profiles, trying them in order when there
 * are several.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;

/**
 * corbaloc:iiop:[version@]host[:port]/key and corbaloc:rir:/name.
 */
public class Corbaloc implements com.ibm.CORBA.iiop.ObjectURL
{
    protected final String url;
    /**
     * Initial-reference name when rir addressing is used; null means profiles holds the addresses.
     */
    private String rir;
    private final java.util.List profiles = new java.util.ArrayList();

    public Corbaloc(String url)
    {
        // Everything after the first colon is the body, e.g. corbaloc:iiop:h:900/K gives
        // iiop:h:900/K; with no default key a missing /key is an error.
        this(url, url.substring(url.indexOf(':') + 1), null);
    }

    /**
     * Parses body (addresses "/" key); defaultKey, when not null, makes the key optional.
     */
    protected Corbaloc(String url, String body, String defaultKey)
    {
        this.url = url;
        int slash = body.indexOf('/');
        if (slash < 0 && defaultKey == null)
            throw bad("missing key");
        String addrs = slash < 0 ? body : body.substring(0, slash);
        // A missing or empty key falls back to defaultKey: corbaloc:rir:/ leaves keyStr null, so
        // rir becomes NameService.
        String keyStr = slash < 0 || slash == body.length() - 1 ? defaultKey : body.substring(slash + 1);
        if (addrs.equalsIgnoreCase("rir:"))
        {
            rir = keyStr == null ? "NameService" : unescape(keyStr);
            return;
        }
        byte[] key = keyStr == null ? new byte[0] : escapedBytes(keyStr);
        // The -1 limit keeps empty entries, so a trailing comma yields an empty address that fails
        // the protocol check.
        String[] list = addrs.split(",", -1);
        try
        {
            for (int i = 0; i < list.length; i++)
            {
                String a = list[i];
                // A bare leading colon is shorthand for iiop:.
                if (a.startsWith(":"))
                    a = a.substring(1);
                else if (a.regionMatches(true, 0, "iiop:", 0, 5))
                    a = a.substring(5);
                else
                    throw bad("protocol " + a);
                int minor = 0;
                int at = a.indexOf('@');
                if (at >= 0)
                {
                    String v = a.substring(0, at);
                    int dot = v.indexOf('.');
                    // Only major version 1 is accepted; 1.2@host sets minor 2, and a version
                    // without a dot fails and is reported by the catch below.
                    if (Integer.parseInt(v.substring(0, dot)) != 1)
                        throw bad("version " + v);
                    minor = Integer.parseInt(v.substring(dot + 1));
                    a = a.substring(at + 1);
                }
                // For a bracketed IPv6 host the port colon is searched for after the ']':
                // [::1]:900 gives host ::1 and port 900.
                int c = a.startsWith("[") ? a.indexOf(']') + 1 : 0;
                c = a.indexOf(':', c);
                String host = c < 0 ? a : a.substring(0, c);
                int port = c < 0 ? 2809 : Integer.parseInt(a.substring(c + 1));
                if (host.startsWith("["))
                    host = host.substring(1, host.length() - 1);
                if (host.length() == 0 || port < 0 || port > 65535 || minor < 0 || minor > 127)
                    throw bad("address " + list[i]);
                // Each profile uses GIOP major 1 with the parsed minor and the shared key bytes.
                profiles.add(new com.ibm.CORBA.iiop.Profile(host, port, (byte) 1, (byte) minor, key, null));
            }
        }
        catch (RuntimeException e)
        {
            // BAD_PARAM from bad() passes through with its specific reason; other runtime errors,
            // such as a non-numeric port, become a generic address-list error.
            if (e instanceof BAD_PARAM)
                throw e;
            throw bad(addrs);
        }
    }

    BAD_PARAM bad(String what)
    {
        return new BAD_PARAM("Malformed " + url + ": " + what, 1330446345, CompletionStatus.COMPLETED_NO);
    }

    byte[] escapedBytes(String s)
    {
        // Each %XX becomes one byte and any other character is written as its low byte: a%2Fb
        // gives the bytes a, 0x2F, b. Both hex digits must be present or BAD_PARAM is raised.
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            if (ch == '%')
            {
                int h = i + 2 < s.length() ? Character.digit(s.charAt(i + 1), 16) : -1;
                int l = h < 0 ? -1 : Character.digit(s.charAt(i + 2), 16);
                if (l < 0)
                    throw bad("escape at " + i);
                b.write(h * 16 + l);
                i += 2;
            }
            else
                b.write(ch);
        }
        return b.toByteArray();
    }

    String unescape(String s)
    {
        return new String(escapedBytes(s), java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    public boolean isIOR()
    {
        return false;
    }

    /**
     * The object at the first address that answers (only one address: not contacted).
     */
    public org.omg.CORBA.Object resolve(ORB orb)
    {
        if (rir != null)
        {
            try
            {
                // An unknown name becomes BAD_PARAM instead of the checked InvalidName.
                return orb.resolve_initial_references(rir);
            }
            catch (org.omg.CORBA.ORBPackage.InvalidName e)
            {
                throw new BAD_PARAM(url + ": no initial reference " + rir, 1330446346, CompletionStatus.COMPLETED_NO);
            }
        }
        SystemException last = null;
        for (Object p : profiles)
        {
            org.omg.CORBA.Object obj = orb.IORToObject(new com.ibm.rmi.IOR("", (com.ibm.CORBA.iiop.Profile) p));
            // A single address is returned unprobed; with several, _non_existent probes each in
            // order and the next is tried after a SystemException, the last one being rethrown if
            // all fail.
            if (profiles.size() == 1)
                return obj;
            try
            {
                obj._non_existent();
                return obj;
            }
            catch (SystemException e)
            {
                last = e;
            }
        }
        throw last;
    }
}
