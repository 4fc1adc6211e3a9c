/*
 * Object reference view: its Profile, string form, type id and null test.
 */
package com.ibm.CORBA.iiop;

public interface IOR
{
    Profile getProfile();

    String stringify();

    String getTypeId();

    boolean isNull();
}
