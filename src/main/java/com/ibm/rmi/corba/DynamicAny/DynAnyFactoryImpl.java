/*
 * Creates DynAny trees for the DynamicAny API by handing a TypeCode, and for an existing Any its
 * encoded contents, to DynAnyImpl. A BAD_TYPECODE raised while building is reported as the checked
 * InconsistentTypeCode.
 */
package com.ibm.rmi.corba.DynamicAny;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynAnyFactoryPackage.InconsistentTypeCode;

/**
 * The DynAnyFactory initial reference.
 */
public class DynAnyFactoryImpl extends org.omg.CORBA.LocalObject implements org.omg.DynamicAny.DynAnyFactory
{
    private final com.ibm.rmi.corba.ORB orb;

    public DynAnyFactoryImpl(com.ibm.rmi.corba.ORB orb)
    {
        this.orb = orb;
    }

    public DynAny create_dyn_any(Any value) throws InconsistentTypeCode
    {
        // The DynAny is filled by reading the Any's value from its input stream.
        return make(value.type(), value.create_input_stream());
    }

    public DynAny create_dyn_any_from_type_code(TypeCode type) throws InconsistentTypeCode
    {
        // A null stream gives every component its default value.
        return make(type, null);
    }

    private DynAny make(TypeCode type, InputStream in) throws InconsistentTypeCode
    {
        try
        {
            return new DynAnyImpl(orb, type, in);
        }
        catch (BAD_TYPECODE e)
        {
            // Principal, native, abstract interface and the kinds no Any can hold
            throw new InconsistentTypeCode();
        }
    }
}
