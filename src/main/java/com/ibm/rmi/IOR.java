package com.ibm.rmi;

/**
 * An object reference: type id and tagged profiles.
 */
public class IOR implements com.ibm.CORBA.iiop.IOR
{
    public static final IOR NULL = new IOR("", null);

    private final String typeId;
    private final com.ibm.CORBA.iiop.Profile profile;

    public IOR(String typeId, com.ibm.CORBA.iiop.Profile profile)
    {
        this.typeId = typeId;
        this.profile = profile;
    }

    public com.ibm.CORBA.iiop.Profile getProfile()
    {
        return profile;
    }

    public String getTypeId()
    {
        return typeId;
    }

    public boolean isNull()
    {
        return profile == null;
    }

    public String stringify()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("stringify", 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public String stringify(com.ibm.rmi.corba.ORB orb)
    {
        return stringify();
    }
}
