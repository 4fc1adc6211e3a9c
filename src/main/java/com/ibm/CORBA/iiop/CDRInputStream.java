package com.ibm.CORBA.iiop;

/**
 * A CDR input stream over a byte array, in either byte order.
 */
public class CDRInputStream extends com.ibm.rmi.iiop.CDRReader
{
    public CDRInputStream(com.ibm.rmi.corba.ORB orb, byte[] buf, int size, boolean littleEndian, int charCodeSet, int wcharCodeSet)
    {
        super(orb, buf, size, littleEndian, charCodeSet, wcharCodeSet);
    }
}
