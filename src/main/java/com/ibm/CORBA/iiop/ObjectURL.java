/*
 * Object URL type that answers whether it holds an IOR.
 */
package com.ibm.CORBA.iiop;

public interface ObjectURL
{
    boolean isIOR();
}
