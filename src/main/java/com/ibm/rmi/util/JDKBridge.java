package com.ibm.rmi.util;

import com.ibm.rmi.io.IIOPInputStream;
import com.ibm.rmi.io.IIOPOutputStream;

public final class JDKBridge
{
    private JDKBridge()
    {
    }

    public static IIOPInputStream createInputStream()
    {
        return null;
    }

    public static IIOPOutputStream createOutputStream()
    {
        return null;
    }
}
