/*
 * Reports a partner's major, minor and extended version numbers as shorts.
 */
package com.ibm.CORBA.iiop;

public interface PartnerVersion
{
    short getPartnerMajor();

    short getPartnerMinor();

    short getPartnerExtended();
}
