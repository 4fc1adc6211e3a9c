/*
 * Resolves string names from a map filled by bind; Initializer registers it as NameService during
 * ORB pre-initialization.
 */
package naming;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * Stand-in for a CosNaming name server (NamingContextExt): answers resolve_str (and _is_a) from
 * names bound with bind(..); its Initializer publishes it as the initial reference NameService.
 */
public class NameServiceStandIn extends org.omg.CORBA.portable.ObjectImpl implements org.omg.CORBA.portable.InvokeHandler
{
    private final java.util.Map names = new java.util.concurrent.ConcurrentHashMap();

    public void bind(String name, org.omg.CORBA.Object obj)
    {
        names.put(name, obj);
    }

    public String[] _ids()
    {
        return new String[] { org.omg.CosNaming.NamingContextExtHelper.id(), org.omg.CosNaming.NamingContextHelper.id() };
    }

    public OutputStream _invoke(String op, InputStream in, ResponseHandler handler)
    {
        // Only resolve_str is served; a real NamingContextExt also serves bind, resolve and list.
        if (!op.equals("resolve_str"))
            throw new org.omg.CORBA.BAD_OPERATION(op);
        org.omg.CORBA.Object obj = (org.omg.CORBA.Object) names.get(in.read_string());
        if (obj == null)
        {
            OutputStream out = handler.createExceptionReply();
            org.omg.CosNaming.NamingContextPackage.NotFoundHelper.write(out, new org.omg.CosNaming.NamingContextPackage.NotFound(
                    org.omg.CosNaming.NamingContextPackage.NotFoundReason.missing_node, new org.omg.CosNaming.NameComponent[0]));
            return out;
        }
        OutputStream out = handler.createReply();
        out.write_Object(obj);
        return out;
    }

    public static class Initializer extends org.omg.CORBA.LocalObject implements org.omg.PortableInterceptor.ORBInitializer
    {
        public void pre_init(org.omg.PortableInterceptor.ORBInitInfo info)
        {
            try
            {
                info.register_initial_reference("NameService", new NameServiceStandIn());
            }
            catch (org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName e)
            {
                throw new org.omg.CORBA.INTERNAL(e.toString());
            }
        }

        public void post_init(org.omg.PortableInterceptor.ORBInitInfo info)
        {
        }
    }
}
