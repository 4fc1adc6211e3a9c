/*
 * A Plugin subtype that adds no operations beyond the inherited init.
 */
package com.ibm.CORBA.iiop;

public interface WLMPlugin extends Plugin
{
}
