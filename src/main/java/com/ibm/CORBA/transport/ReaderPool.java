/*
 * Plugin that runs the reader tasks it is handed, after init supplies the ORB.
 */
package com.ibm.CORBA.transport;

public interface ReaderPool extends com.ibm.CORBA.iiop.Plugin
{
    /**
     * ReaderPoolImpl starts each reader on a new daemon thread.
     */
    void startReader(Runnable reader);
}
