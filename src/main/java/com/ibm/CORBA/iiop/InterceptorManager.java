/*
 * Empty interface with no operations; it is used only as a type.
 */
package com.ibm.CORBA.iiop;

public interface InterceptorManager
{
}
