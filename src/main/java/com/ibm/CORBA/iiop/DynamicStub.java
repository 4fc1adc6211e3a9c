/*
 * Wraps an ObjectImpl stub; ServerDelegate unwraps it before reading ids or delegates.
 */
package com.ibm.CORBA.iiop;

public interface DynamicStub
{
    org.omg.CORBA.portable.ObjectImpl getStub();
}
