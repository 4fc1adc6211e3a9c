/*
 * Runs a server ORB and a client ORB in one process and calls one servant from the client in two
 * ways. The server activates its root POA, exports a HelloServant and prints the stringified
 * reference. The client turns that string back into a reference and calls greet twice: once
 * through a HelloStub that borrows the reference's delegate, and once through a DII Request. Both
 * ORBs come from the same orb helper with the same properties, and both are destroyed at the end.
 */
import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.CORBA.Request;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;

/**
 * A server ORB with one servant in the root POA, and a client ORB that calls it through a
 * stub and through DII.
 */
public class HelloExample
{
    static final String ID = "IDL:example/Hello:1.0";

    /** The servant, written as an IDL skeleton would be. */
    static class HelloServant extends Servant implements InvokeHandler
    {
        public String[] _all_interfaces(POA poa, byte[] objectId)
        {
            return new String[] { ID };
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler handler)
        {
            // The servant ignores op and reads one string for any operation name, so every call
            // must send exactly one string argument.
            String name = in.read_string();
            OutputStream out = handler.createReply();
            out.write_string("Hello, " + name);
            return out;
        }
    }

    /** The client stub, written as an IDL stub would be. */
    static class HelloStub extends ObjectImpl
    {
        public String[] _ids()
        {
            return new String[] { ID };
        }

        String greet(String name)
        {
            InputStream in = null;
            try {
                // Passing true marks the request as expecting a reply; the arguments written next
                // must match what HelloServant._invoke reads.
                OutputStream out = _request("greet", true);
                out.write_string(name);
                in = _invoke(out);
                return in.read_string();
            } catch (org.omg.CORBA.portable.ApplicationException | org.omg.CORBA.portable.RemarshalException ex) {
                throw new RuntimeException(ex);
            } finally {
                // Runs on every path, including when in is still null because _invoke threw before
                // a reply arrived.
                _releaseReply(in);
            }
        }
    }

    static ORB orb(String port)
    {
        Properties props = new Properties();
        // Names the ORB subclass from this codebase, so ORB.init creates that class instead of the
        // platform default.
        props.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        props.put("com.ibm.CORBA.LocalHost", "localhost");
        props.put("com.ibm.CORBA.BootstrapHost", "localhost");
        props.put("com.ibm.CORBA.ListenerPort", port);
        return ORB.init(new String[0], props);
    }

    public static void main(String[] args) throws Exception
    {
        ORB server = orb("0");
        POA root = POAHelper.narrow(server.resolve_initial_references("RootPOA"));
        // Requests reach a POA only after its manager is activated; before that the POA does not
        // process incoming calls.
        root.the_POAManager().activate();
        String ior = server.object_to_string(root.servant_to_reference(new HelloServant()));
        System.out.println("Server reference: " + ior);

        ORB client = orb("0");
        org.omg.CORBA.Object ref = client.string_to_object(ior);
        HelloStub stub = new HelloStub();
        // A plain stub has no delegate, so it reuses the one from string_to_object; its calls then
        // go through the client ORB to the server.
        stub._set_delegate(((ObjectImpl) ref)._get_delegate());
        System.out.println("Stub call: " + stub.greet("stub"));

        Request request = ref._request("greet");
        request.add_in_arg().insert_string("DII");
        // The return type must be set to a string TypeCode before invoke so that return_value can
        // be extracted as a string.
        request.set_return_type(client.get_primitive_tc(TCKind.tk_string));
        request.invoke();
        System.out.println("DII call: " + request.return_value().extract_string());

        client.destroy();
        server.destroy();
    }
}
