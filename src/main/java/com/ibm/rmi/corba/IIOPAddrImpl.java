package com.ibm.rmi.corba;

/**
 * A host and port as written in ORBListenEndpoints: [iiop://][version@][host][:port].
 */
public class IIOPAddrImpl
{
    private String host;
    private int port = 2809;
    private boolean defaultPort = true;

    public IIOPAddrImpl(String addr)
    {
        String s = addr.trim();
        if (s.regionMatches(true, 0, "iiop://", 0, 7))
            s = s.substring(7);
        // indexOf returns -1 when there is no '@', so substring(0) keeps the whole string.
        s = s.substring(s.indexOf('@') + 1);
        int i = s.lastIndexOf(':');
        if (i >= 0 && s.indexOf(']', i) < 0)
        {
            try
            {
                port = Integer.parseInt(s.substring(i + 1));
            }
            catch (NumberFormatException ex)
            {
                // A non-numeric port becomes -1 so that the range check below rejects it with
                // BAD_PARAM.
                port = -1;
            }
            if (port < 0 || port > 65535)
                throw new org.omg.CORBA.BAD_PARAM("bad port in " + addr, 1229127214, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
            defaultPort = false;
            s = s.substring(0, i);
        }
        host = s;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    public boolean usingDefaultPort()
    {
        return defaultPort;
    }
}
