package com.ibm.CORBA.iiop;

public abstract class CDRInputStream extends com.ibm.rmi.iiop.CDRReader
{
}
