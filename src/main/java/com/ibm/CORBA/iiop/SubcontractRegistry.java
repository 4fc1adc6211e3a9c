/*
 * Looks up server subcontracts by id or by object key and registers the defaults.
 */
package com.ibm.CORBA.iiop;

public interface SubcontractRegistry
{
    ServerSubcontract getServerSubcontract(int id);

    ServerSubcontract getServerSubcontract(ObjectKey key);

    void registerDefaultSubcontracts();
}
