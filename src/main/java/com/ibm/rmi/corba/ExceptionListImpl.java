/*
 * An index-addressed list of exception type codes kept in insertion order. item checks the bounds,
 * and remove relies on that check, so a bad index raises Bounds before anything changes.
 */
package com.ibm.rmi.corba;

import java.util.Vector;

import org.omg.CORBA.Bounds;
import org.omg.CORBA.TypeCode;

public class ExceptionListImpl extends org.omg.CORBA.ExceptionList
{
    private final Vector list = new Vector();

    public void add(TypeCode tc)
    {
        list.addElement(tc);
    }

    public void remove(int index) throws Bounds
    {
        // Called only for its bounds check: an index outside 0..count-1 throws Bounds here, so the
        // removal below never sees it.
        item(index);
        list.removeElementAt(index);
    }

    public int count()
    {
        return list.size();
    }

    public TypeCode item(int index) throws Bounds
    {
        if (index < 0 || index >= list.size())
            throw new Bounds();
        return (TypeCode) list.elementAt(index);
    }
}
