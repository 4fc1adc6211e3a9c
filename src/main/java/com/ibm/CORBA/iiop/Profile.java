package com.ibm.CORBA.iiop;

import java.util.ArrayList;
import java.util.List;

/**
 * The TAG_INTERNET_IOP profile: host, port, IIOP version, object key and tagged components
 * (the code sets among them).
 */
public class Profile
{
    private final String host;
    private final int port;
    private final byte major;
    private final byte minor;
    private final ObjectKey objectKey;
    private CodeSetComponentInfo codeSets;
    private final List components = new ArrayList();

    public Profile(String host, int port, byte major, byte minor, byte[] objectKey, CodeSetComponentInfo codeSets)
    {
        this.host = host;
        this.port = port;
        this.major = major;
        this.minor = minor;
        this.objectKey = new ObjectKey(objectKey);
        this.codeSets = codeSets;
    }

    public ObjectKey getObjectKeyObject()
    {
        return objectKey;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    public byte getMajor()
    {
        return major;
    }

    public byte getMinor()
    {
        return minor;
    }

    public CodeSetComponentInfo getCodeSetComponentInfo()
    {
        return codeSets;
    }

    /**
     * Tagged components other than the code sets (org.omg.IOP.TaggedComponent).
     */
    public List getComponents()
    {
        return components;
    }

    /**
     * The same address, version and components with another object key.
     */
    public Profile withObjectKey(byte[] key)
    {
        Profile p = new Profile(host, port, major, minor, key, codeSets);
        p.components.addAll(components);
        return p;
    }
}
