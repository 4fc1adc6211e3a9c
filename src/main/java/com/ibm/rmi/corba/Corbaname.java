package com.ibm.rmi.corba;

/**
 * corbaname:...#name: the naming context at the corbaloc address, then the name.
 */
public class Corbaname extends Corbaloc
{
    public Corbaname(String url)
    {
        super(url);
    }
}
