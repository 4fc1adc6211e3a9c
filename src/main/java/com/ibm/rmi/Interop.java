package com.ibm.rmi;

/**
 * The interoperability settings the GIOP code reads: the highest GIOP minor to send and the
 * GIOP 1.0 wchar rules.
 */
public class Interop
{
    private final ORB orb;
    private byte maxGIOPMinor = 2;
    private boolean sendGiop10Wchars;
    private boolean receiveGiop10Wchars;

    public Interop(ORB orb)
    {
        this.orb = orb;
    }

    public void readProperties()
    {
        com.ibm.rmi.corba.ORB o = (com.ibm.rmi.corba.ORB) orb;
        maxGIOPMinor = o.getMaxGIOPMinor();
        sendGiop10Wchars = o.allowSendingGiop10Wchars();
        receiveGiop10Wchars = o.allowReceivingGiop10Wchars();
    }

    public byte getMaxGIOPMinor()
    {
        return maxGIOPMinor;
    }

    public boolean allowSendingGiop10Wchars()
    {
        return sendGiop10Wchars;
    }

    public boolean allowReceivingGiop10Wchars()
    {
        return receiveGiop10Wchars;
    }
}
