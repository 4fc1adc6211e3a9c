package com.ibm.rmi.iiop;

/**
 * One socket to a partner, with a writer lock and a reader thread.
 */
public class Connection
{
}
