/*
 * Supplies the char and wide-char code sets that a Profile carries.
 */
package com.ibm.CORBA.iiop;

public interface CodeSetComponentInfo
{
    int getCharCodeSet();

    int getWCharCodeSet();
}
