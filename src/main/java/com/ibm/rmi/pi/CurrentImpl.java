package com.ibm.rmi.pi;

import org.omg.CORBA.Any;
import org.omg.PortableInterceptor.InvalidSlot;

/**
 * PICurrent: the slots of the calling thread, as many as the initializers allocated.
 */
public class CurrentImpl extends org.omg.CORBA.LocalObject implements org.omg.PortableInterceptor.Current
{
    private final com.ibm.rmi.corba.ORB orb;
    private final ThreadLocal slots = new ThreadLocal();

    public CurrentImpl(com.ibm.rmi.corba.ORB orb)
    {
        this.orb = orb;
    }

    public Any get_slot(int id) throws InvalidSlot
    {
        return get(getSlots(), id, orb);
    }

    public void set_slot(int id, Any data) throws InvalidSlot
    {
        get_slot(id);
        getSlots()[id] = data;
    }

    /** Slot id of table, an empty Any until set; also for the slots RequestInfoImpl holds. */
    static Any get(Any[] table, int id, org.omg.CORBA.ORB orb) throws InvalidSlot
    {
        if (id < 0 || id >= table.length)
            throw new InvalidSlot("slot " + id);
        if (table[id] == null)
            table[id] = orb.create_any();
        return table[id];
    }

    /**
     * The calling thread's slot table.
     */
    Any[] getSlots()
    {
        Any[] table = (Any[]) slots.get();
        if (table == null)
        {
            table = new Any[((InterceptorManager) orb.getInterceptorManagerWithoutStateCheck()).getSlotCount()];
            slots.set(table);
        }
        return table;
    }

    /**
     * Replaces the calling thread's slot table (null starts an empty one).
     */
    void setSlots(Any[] table)
    {
        slots.set(table);
    }
}
