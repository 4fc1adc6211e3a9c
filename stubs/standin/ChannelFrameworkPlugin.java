package standin;

import com.ibm.CORBA.channel.IIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.channel.orb.ORBWorkQueueUsePolicy;
import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.transport.Transport;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.SocketTransport;

/**
 * Stand-in for the channel framework (CFW) that a hosting application server supplies as the
 * IIOP and GIOP channel plugins. It hands on the project's socket transport, reading each of its
 * connections on a thread of its own (the ORB has no reader pool in this mode), and reports the
 * work queue policy named by the system property standin.WorkQueueUsePolicy (ALWAYS, the default,
 * or NEVER).
 */
public class ChannelFrameworkPlugin implements IIOPChannelPlugin, GIOPChannelPlugin
{
    public static final String POLICY_PROPERTY = "standin.WorkQueueUsePolicy";

    private final ORBWorkQueueUsePolicy policy = ORBWorkQueueUsePolicy.valueOf(System.getProperty(POLICY_PROPERTY, "ALWAYS"));
    private final SocketTransport transport = new SocketTransport()
    {
        protected void startReader(Connection c)
        {
            Thread t = new Thread(c, "CFW reader");
            t.setDaemon(true);
            t.start();
        }
    };

    public void init(ORB orb)
    {
        transport.init(orb);
    }

    public ORBWorkQueueUsePolicy getOrbWorkQueueUsePolicy()
    {
        return policy;
    }

    public Transport getTransport()
    {
        return transport;
    }
}
