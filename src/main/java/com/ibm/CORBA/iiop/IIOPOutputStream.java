package com.ibm.CORBA.iiop;

public abstract class IIOPOutputStream extends CDROutputStream
{
}
