/*
 * A Plugin subtype with no operations beyond init from Plugin.
 */
package com.ibm.CORBA.iiop;

public interface SubcontractInit extends Plugin
{
}
