/*
 * Resolves a corbaname URL by parsing the part before '#' as a corbaloc address whose key defaults
 * to NameService, then looking up the percent-decoded name after '#' with resolve_str on that
 * naming context.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * corbaname:...#name: the naming context at the corbaloc address, then the name.
 */
public class Corbaname extends Corbaloc
{
    private final String name;

    public Corbaname(String url)
    {
        // The body ends at '#': corbaname:iiop:h#a/b parses iiop:h with key NameService and name
        // a/b.
        super(url, url.substring(url.indexOf(':') + 1, url.indexOf('#') < 0 ? url.length() : url.indexOf('#')), "NameService");
        int hash = url.indexOf('#');
        name = hash < 0 ? "" : unescape(url.substring(hash + 1));
    }

    public org.omg.CORBA.Object resolve(ORB orb)
    {
        org.omg.CORBA.Object ctx = super.resolve(orb);
        // With no name the naming context itself is the result.
        if (name.length() == 0)
            return ctx;
        try
        {
            return (org.omg.CORBA.Object) InitialReferenceClient.call((ObjectImpl) ctx, "resolve_str", name);
        }
        catch (ApplicationException e)
        {
            throw new org.omg.CORBA.BAD_PARAM(url + ": " + e.getId(), 1330446346, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        }
    }
}
