package com.ibm.rmi.corba;

/**
 * A host and port as written in ORBListenEndpoints: [iiop://][host][:port].
 */
public class IIOPAddrImpl
{
    public static final int DEFAULT_PORT = 2809;

    private String host;
    private int port = DEFAULT_PORT;
    private boolean defaultPort = true;

    public IIOPAddrImpl(String addr)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("IIOPAddrImpl", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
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
