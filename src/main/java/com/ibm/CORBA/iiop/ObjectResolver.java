package com.ibm.CORBA.iiop;

/**
 * Supplied by the application: finds the servant of a registered UserKey.
 */
public interface ObjectResolver
{
    org.omg.CORBA.Object resolve(UserKey key);
}
