/*
 * Declares one query that returns, as a byte, the largest GIOP minor version an implementer
 * offers.
 */
package com.ibm.rmi.corba;

public interface GIOPVersionProvider
{
    byte getMaxGIOPMinor();
}
