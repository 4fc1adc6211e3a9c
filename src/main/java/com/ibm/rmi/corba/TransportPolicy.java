package com.ibm.rmi.corba;

/**
 * The transport mode: the default socket transport, a pluggable transport plugin or the channel framework.
 */
public class TransportPolicy
{
    public enum Mode { DEFAULT, PLUGGABLE, CFW }

    public static final Mode DEFAULT = Mode.DEFAULT;
    public static final Mode PLUGGABLE = Mode.PLUGGABLE;
    public static final Mode CFW = Mode.CFW;

    private Mode mode = DEFAULT;

    public Mode getMode()
    {
        return mode;
    }

    public void setMode(Mode mode)
    {
        this.mode = mode;
    }
}
