package standin;

import com.ibm.CORBA.channel.IIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.channel.orb.ORBWorkQueueUsePolicy;
import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.transport.Transport;
import com.ibm.rmi.iiop.SocketTransport;

/**
 * Stand-in for the channel framework (CFW) that a hosting application server supplies as the
 * IIOP and GIOP channel plugins. It hands on the project's socket transport and reports the work
 * queue policy named by the system property standin.WorkQueueUsePolicy (ALWAYS, the default, or NEVER).
 */
public class ChannelFrameworkPlugin implements IIOPChannelPlugin, GIOPChannelPlugin
{
    public static final String POLICY_PROPERTY = "standin.WorkQueueUsePolicy";

    private final ORBWorkQueueUsePolicy policy = ORBWorkQueueUsePolicy.valueOf(System.getProperty(POLICY_PROPERTY, "ALWAYS"));
    private final SocketTransport transport = new SocketTransport();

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
