package com.ibm.rmi.corba;

import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.RemarshalException;

/**
 * corbaname:...#name: the naming context at the corbaloc address, then the name.
 */
public class Corbaname extends Corbaloc
{
    private final String name;

    public Corbaname(String url)
    {
        super(url, url.substring(url.indexOf(':') + 1, url.indexOf('#') < 0 ? url.length() : url.indexOf('#')), "NameService");
        int hash = url.indexOf('#');
        name = hash < 0 ? "" : unescape(url.substring(hash + 1));
    }

    public org.omg.CORBA.Object resolve(ORB orb)
    {
        org.omg.CORBA.Object ctx = super.resolve(orb);
        if (name.length() == 0)
            return ctx;
        ObjectImpl stub = (ObjectImpl) ctx;
        while (true)
        {
            InputStream in = null;
            try
            {
                org.omg.CORBA.portable.OutputStream out = stub._request("resolve_str", true);
                out.write_string(name);
                in = stub._invoke(out);
                return in.read_Object();
            }
            catch (ApplicationException e)
            {
                throw new org.omg.CORBA.BAD_PARAM(url + ": " + e.getId(), 1330446346, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
            }
            catch (RemarshalException e)
            {
            }
            finally
            {
                stub._releaseReply(in);
            }
        }
    }
}
