/*
 * A Plugin subtype that declares no operations; only init applies to it.
 */
package com.ibm.CORBA.iiop;

public interface PMIPlugin extends Plugin
{
}
