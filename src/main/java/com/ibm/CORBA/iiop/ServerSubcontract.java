package com.ibm.CORBA.iiop;

public interface ServerSubcontract
{
    void createObjref(UserKey key, org.omg.CORBA.Object obj, Profile profile) throws Exception;

    void destroyObjref(org.omg.CORBA.Object obj) throws Exception;

    /**
     * Answers one request for the object with this key: the servant reads its arguments from in
     * and returns the reply stream made by handler. OBJECT_NOT_EXIST when the key has no object.
     */
    org.omg.CORBA.portable.OutputStream dispatch(ObjectKey key, String operation, org.omg.CORBA.portable.InputStream in,
            org.omg.CORBA.portable.ResponseHandler handler);
}
