package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.Connection;

/**
 * A GIOP message bound to a Connection: the header bytes, then the CDR body in the
 * connection's code sets.
 */
public class IIOPOutputStream extends CDROutputStream
{
    private Connection connection;
    private Profile profile;
    private int requestId;
    private boolean responseExpected;

    public IIOPOutputStream(com.ibm.rmi.iiop.ORB orb, Connection connection)
    {
        super(orb, connection.getCharCodeSet(), connection.getWCharCodeSet());
        this.connection = connection;
    }

    /**
     * Starts the message with its header (from GIOPMessage) in GIOP 1.minor.
     */
    public void writeHeader(byte minor, byte[] header)
    {
        setGIOPMinor(minor);
        write_octet_array(header, 0, header.length);
    }

    public void setRequest(Profile profile, int requestId, boolean responseExpected)
    {
        this.profile = profile;
        this.requestId = requestId;
        this.responseExpected = responseExpected;
    }

    public Profile getProfile()
    {
        return profile;
    }

    public int getRequestId()
    {
        return requestId;
    }

    public boolean isResponseExpected()
    {
        return responseExpected;
    }

    public Connection getConnection()
    {
        return connection;
    }

    public void setConnection(Connection connection)
    {
        this.connection = connection;
    }

    /**
     * The whole message with its size set; the stream's buffer goes back.
     */
    public byte[] toMessage()
    {
        byte[] m = toByteArray();
        releaseBuffer();
        return com.ibm.rmi.iiop.GIOPMessage.setSize(m);
    }
}
