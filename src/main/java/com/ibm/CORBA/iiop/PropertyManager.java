/*
 * Plugin that gets and sets string properties and hands a key to another manager.
 */
package com.ibm.CORBA.iiop;

public interface PropertyManager extends Plugin
{
    String getProperty(String key);

    boolean setProperty(String key, String value);

    void override(String key, PropertyManager newOwner);
}
