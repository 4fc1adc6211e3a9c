/*
 * Opens the listener lazily and publishes its host and actual port as the server profile. It
 * accepts inbound sockets on a daemon thread and registers each one in the connection table keyed
 * by itself. Outbound connections are made per profile with a connect timeout. Every new
 * connection gets a reader through startReader. Shutdown closes the listener, which ends the
 * accept loop.
 */
package com.ibm.rmi.iiop;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.transport.Transport;

import org.omg.CORBA.CompletionStatus;

/**
 * The default transport: plain sockets, one listener on LocalHost:ListenerPort.
 */
public class SocketTransport implements Transport, Runnable
{
    protected com.ibm.CORBA.iiop.ORB orb;
    private ServerSocket listener;
    private Profile profile;

    public void init(com.ibm.CORBA.iiop.ORB orb)
    {
        this.orb = orb;
    }

    /**
     * Opens the listener (port 0: system assigned) unless it is open.
     */
    public synchronized void initTransports()
    {
        // Later calls, including the one from getServerIIOPProfile, reuse the open listener.
        if (listener != null)
            return;
        String host = orb.getORBServerHost();
        try
        {
            listener = new ServerSocket(orb.getListenerPort(), orb.getSocketQueueDepth(), InetAddress.getByName(host));
        }
        catch (IOException ex)
        {
            throw new org.omg.CORBA.INITIALIZE("cannot listen on " + host + ":" + orb.getListenerPort() + ": " + ex,
                    1229127212, CompletionStatus.COMPLETED_NO);
        }
        // The profile takes the bound port, so a ListenerPort of 0 is published as the port the
        // system chose.
        profile = new Profile(host, listener.getLocalPort(), (byte) 1, orb.getMaxGIOPMinor(), new byte[0],
                new com.ibm.rmi.CodeSetComponentInfo(orb.getCharEncoding(), orb.getWCharEncoding()));
        Thread t = new Thread(this, "ORB Listener " + listener.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    public void run()
    {
        ServerSocket l = listener;
        // l is a local copy, so setting listener to null in shutdown does not affect a loop that
        // is already running.
        while (l != null)
        {
            Socket s;
            try
            {
                s = l.accept();
            }
            catch (IOException ex)
            {
                // accept fails once shutdown closes the listener, which ends this thread.
                return;
            }
            try
            {
                s.setTcpNoDelay(true);
                s.setKeepAlive(orb.getServerKeepAlive());
                Connection c = new Connection(orb, s, null);
                ((TransportManager) orb.getTransport()).getConnectionTable().put(c, c);
                startReader(c);
            }
            catch (IOException ex)
            {
                // If setting up the socket fails, it is closed and the loop goes on accepting.
                close(s);
            }
        }
    }

    /** Closes a socket or listener, ignoring a failure to close. */
    static void close(java.io.Closeable c)
    {
        try
        {
            if (c != null)
                c.close();
        }
        catch (IOException ex)
        {
        }
    }

    /**
     * Starts the reader of a new connection on the ORB's reader pool, which only the pluggable mode
     * has: a channel framework transport reads its connections itself.
     */
    protected void startReader(Connection c)
    {
        orb.getReaderPool().startReader(c);
    }

    public synchronized Profile getServerIIOPProfile()
    {
        initTransports();
        return profile;
    }

    public Connection getConnection(Profile p)
    {
        Socket s = new Socket();
        try
        {
            // connect waits at most ConnectTimeout. This method does not add the connection to the
            // table.
            s.connect(new InetSocketAddress(p.getHost(), p.getPort()), orb.getConnectTimeout());
            s.setTcpNoDelay(true);
            Connection c = new Connection(orb, s, p.getCodeSetComponentInfo());
            startReader(c);
            return c;
        }
        catch (IOException ex)
        {
            // The unconnected socket is closed before the failure is reported as COMM_FAILURE.
            close(s);
            throw new org.omg.CORBA.COMM_FAILURE("cannot connect to " + p.getHost() + ":" + p.getPort() + ": " + ex,
                    1229127201, CompletionStatus.COMPLETED_NO);
        }
    }

    public synchronized void shutdown()
    {
        close(listener);
        // Clearing listener lets a later initTransports open a new one.
        listener = null;
    }
}
