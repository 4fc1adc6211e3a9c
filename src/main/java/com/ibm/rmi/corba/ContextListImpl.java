/*
 * Holds context name strings in insertion order in a Vector; item and remove reject any index
 * outside 0..count-1 with Bounds.
 */
package com.ibm.rmi.corba;

import java.util.Vector;

import org.omg.CORBA.Bounds;

public class ContextListImpl extends org.omg.CORBA.ContextList
{
    private final Vector list = new Vector();

    public ContextListImpl(ORB orb)
    {
    }

    public void add(String ctx)
    {
        list.addElement(ctx);
    }

    public void remove(int index) throws Bounds
    {
        // Called only as a range check, so Bounds is thrown instead of the Vector's own exception.
        item(index);
        list.removeElementAt(index);
    }

    public int count()
    {
        return list.size();
    }

    public String item(int index) throws Bounds
    {
        if (index < 0 || index >= list.size())
            throw new Bounds();
        return (String) list.elementAt(index);
    }
}
