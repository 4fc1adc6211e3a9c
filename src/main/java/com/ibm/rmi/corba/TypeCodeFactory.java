package com.ibm.rmi.corba;

/**
 * Keeps TypeCodes by repository id for the streams.
 */
public interface TypeCodeFactory
{
    void setTypeCode(String id, TypeCodeImpl code);

    TypeCodeImpl getTypeCode(String id);
}
