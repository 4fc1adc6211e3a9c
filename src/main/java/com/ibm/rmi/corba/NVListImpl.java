/*
 * An ordered list of named values created through the ORB. Every add variant ends in add_value:
 * add_item supplies a fresh Any from the ORB, and add also supplies an empty name. Index access is
 * bounds-checked, and remove reuses that check, so an invalid index throws Bounds without changing
 * the list.
 */
package com.ibm.rmi.corba;

import java.util.Vector;

import org.omg.CORBA.Any;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.NamedValue;

public class NVListImpl extends org.omg.CORBA.NVList
{
    private final ORB orb;
    private final Vector list;

    public NVListImpl(ORB orb, int count)
    {
        this.orb = orb;
        // Math.max keeps the initial capacity at least 1, so a count of 0 gives capacity 1 and a
        // negative count, which a Vector would reject, cannot reach the constructor.
        list = new Vector(Math.max(count, 1));
    }

    public NamedValue add(int flags)
    {
        return add_item("", flags);
    }

    public NamedValue add_item(String name, int flags)
    {
        return add_value(name, orb.create_any(), flags);
    }

    public NamedValue add_value(String name, Any value, int flags)
    {
        NamedValue nv = new NamedValueImpl(orb, name, value, flags);
        list.addElement(nv);
        return nv;
    }

    public void remove(int index) throws Bounds
    {
        item(index);
        list.removeElementAt(index);
    }

    public int count()
    {
        return list.size();
    }

    public NamedValue item(int index) throws Bounds
    {
        if (index < 0 || index >= list.size())
            throw new Bounds();
        return (NamedValue) list.elementAt(index);
    }
}
