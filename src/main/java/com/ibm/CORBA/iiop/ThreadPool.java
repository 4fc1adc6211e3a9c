/*
 * Plugin that runs submitted Runnable work and offers a cleanup step.
 */
package com.ibm.CORBA.iiop;

public interface ThreadPool extends Plugin
{
    void execute(Runnable work);

    void cleanup();
}
