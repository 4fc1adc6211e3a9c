/*
 * A service context as an integer id with its raw data bytes.
 */
package com.ibm.CORBA.iiop;

public interface ServiceContext
{
    int getId();

    byte[] getData();
}
