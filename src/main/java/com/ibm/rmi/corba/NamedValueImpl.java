/*
 * Holds a name, an Any and mode flags fixed at construction. The Any itself is shared, so writing
 * into value() changes what this named value reports.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.Any;

public class NamedValueImpl extends org.omg.CORBA.NamedValue
{
    private final String name;
    private final Any value;
    private final int flags;

    public NamedValueImpl(ORB orb, String name, Any value, int flags)
    {
        this.name = name;
        this.value = value;
        this.flags = flags;
    }

    public String name()
    {
        return name;
    }

    public Any value()
    {
        return value;
    }

    public int flags()
    {
        return flags;
    }
}
