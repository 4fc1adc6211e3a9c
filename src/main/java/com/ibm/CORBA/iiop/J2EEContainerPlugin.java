/*
 * Plugin that is called with the repository id on value-factory registration and unregistration.
 */
package com.ibm.CORBA.iiop;

public interface J2EEContainerPlugin extends Plugin
{
    void checkRegister_value_factory(String repositoryId);

    void checkUnregister_value_factory(String repositoryId);
}
