package com.ibm.rmi.poa;

public class POACurrent extends org.omg.CORBA.LocalObject
{
}
