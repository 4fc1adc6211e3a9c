/*
 * Implements the javax.rmi.CORBA.Util delegate. loadClass searches a fixed chain of loaders before
 * optionally building a URL loader from the codebase. mapSystemException and wrapException
 * translate CORBA and server-side throwables into RMI exceptions and call each other for nested
 * cases. copyObject and copyObjects deep copy collocated-call arguments through
 * FastPathForCollocated with one shared identity map. The value handler, tie and marshaling
 * members each throw NO_IMPLEMENT with COMPLETED_NO.
 */
package com.ibm.rmi.util;

import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.AccessException;
import java.rmi.MarshalException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.ServerError;
import java.rmi.ServerException;
import java.rmi.UnexpectedException;
import java.util.IdentityHashMap;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.ValueHandler;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.UnknownException;

/**
 * The javax.rmi.CORBA.Util delegate: class loading, codebases, local copies and exception mapping.
 * The RMI-IIOP tie and value handler members are not implemented.
 */
public class UtilDelegate implements javax.rmi.CORBA.UtilDelegate
{
    /**
     * Tries the given loader, then the context loader, then this class's loader, then the
     * codebase URLs when the system property com.ibm.CORBA.CodebaseURLEnabled is true.
     */
    public Class loadClass(String className, String remoteCodebase, ClassLoader loader) throws ClassNotFoundException
    {
        // loaders[1], the context loader, is reused below as the codebase loader's parent; a null
        // entry in the chain is skipped.
        ClassLoader[] loaders = {loader, Thread.currentThread().getContextClassLoader(), UtilDelegate.class.getClassLoader()};
        for (ClassLoader l : loaders)
        {
            // ClassCache._get returns null on ClassNotFoundException, so a miss in one loader
            // falls through to the next.
            Class found = l == null ? null : ClassCache._get(className, l);
            if (found != null)
                return found;
        }
        // Boolean.getBoolean is true only when the property's value is "true", ignoring case;
        // unset or any other value leaves codebases unused.
        if (remoteCodebase != null && Boolean.getBoolean("com.ibm.CORBA.CodebaseURLEnabled"))
        {
            try
            {
                // The codebase is a whitespace-separated list, trimmed first so no empty leading
                // entry appears; an all-blank codebase still yields one empty part, whose
                // MalformedURLException becomes ClassNotFoundException.
                String[] parts = remoteCodebase.trim().split("\\s+");
                URL[] urls = new URL[parts.length];
                for (int i = 0; i < parts.length; i++)
                    urls[i] = new URL(parts[i]);
                // Initialization is off here too, as in ClassCache, so static initializers do not
                // run during lookup.
                return Class.forName(className, false, new URLClassLoader(urls, loaders[1]));
            }
            catch (java.net.MalformedURLException ex)
            {
                throw new ClassNotFoundException(className, ex);
            }
        }
        throw new ClassNotFoundException(className);
    }

    public String getCodebase(Class clz)
    {
        return java.rmi.server.RMIClassLoader.getClassAnnotation(clz);
    }

    public boolean isLocal(Stub stub) throws RemoteException
    {
        try
        {
            return stub._is_local();
        }
        catch (SystemException ex)
        {
            throw mapSystemException(ex);
        }
    }

    /**
     * The standard mapping of CORBA system exceptions to RMI exceptions.
     */
    public RemoteException mapSystemException(SystemException ex)
    {
        // An UnknownException carries the server's original throwable: Errors and RemoteExceptions
        // are wrapped as server errors, runtime exceptions are rethrown as they are, and any other
        // original falls through to the generic mapping below.
        if (ex instanceof UnknownException)
        {
            Throwable orig = ((UnknownException) ex).originalEx;
            if (orig instanceof Error || orig instanceof RemoteException)
                return wrapException(orig);
            if (orig instanceof RuntimeException)
                throw (RuntimeException) orig;
        }
        // For example a MARSHAL with minor code 5 and COMPLETED_NO gives "CORBA MARSHAL 5 No"; any
        // status other than YES or NO prints as Maybe.
        String status = ex.completed == CompletionStatus.COMPLETED_YES ? "Yes"
                : ex.completed == CompletionStatus.COMPLETED_NO ? "No" : "Maybe";
        String msg = "CORBA " + ex.getClass().getSimpleName() + " " + ex.minor + " " + status;
        RemoteException re;
        // Only these CORBA types and their subclasses get a specific RMI type; every other system
        // exception becomes a plain RemoteException.
        if (ex instanceof org.omg.CORBA.COMM_FAILURE || ex instanceof org.omg.CORBA.MARSHAL
                || ex instanceof org.omg.CORBA.BAD_PARAM)
            re = new MarshalException(msg);
        else if (ex instanceof org.omg.CORBA.INV_OBJREF || ex instanceof org.omg.CORBA.OBJECT_NOT_EXIST)
            re = new NoSuchObjectException(msg);
        else if (ex instanceof org.omg.CORBA.NO_PERMISSION)
            re = new AccessException(msg);
        else
            re = new RemoteException(msg);
        // detail keeps the CORBA exception, so its minor code and completion status stay
        // reachable.
        re.detail = ex;
        return re;
    }

    public RemoteException wrapException(Throwable orig)
    {
        // A SystemException goes back through mapSystemException, which calls back here only with
        // an Error or RemoteException, so the two methods cannot loop.
        if (orig instanceof SystemException)
            return mapSystemException((SystemException) orig);
        if (orig instanceof Error)
            return new ServerError("Error occurred in server thread", (Error) orig);
        if (orig instanceof RemoteException)
            return new ServerException("RemoteException occurred in server thread", (Exception) orig);
        if (orig instanceof RuntimeException)
            throw (RuntimeException) orig;
        // Whatever is left is reported as UnexpectedException, with the original's toString as the
        // message.
        return new UnexpectedException(orig.toString(), (Exception) orig);
    }

    public Object copyObject(Object obj, ORB orb) throws RemoteException
    {
        // A single object goes through the array path, so it follows the same no-copy and
        // exception-mapping rules.
        return copyObjects(new Object[] {obj}, orb)[0];
    }

    /**
     * Deep copies the objects as one graph, so sharing between them is kept, unless the ORB has
     * noLocalCopies.
     */
    public Object[] copyObjects(Object[] objs, ORB orb) throws RemoteException
    {
        // With noLocalCopies the caller's own array is returned, so caller and callee share the
        // same objects.
        if (orb instanceof com.ibm.rmi.corba.ORB && ((com.ibm.rmi.corba.ORB) orb).noLocalCopies())
            return objs;
        // The clone is shallow: the caller's array is never written, only the new array's slots
        // are replaced by copies.
        Object[] copies = objs.clone();
        // Shared across all elements: if the first two slots hold the same object, both get the
        // same copy.
        IdentityHashMap seen = new IdentityHashMap();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try
        {
            // Null slots stay null and are not copied.
            for (int i = 0; i < copies.length; i++)
                if (copies[i] != null)
                    copies[i] = FastPathForCollocated.deepCopy(copies[i], loader, orb, seen, copies[i].getClass(), true);
        }
        catch (SystemException ex)
        {
            // CORBA failures during copying reach the RMI caller as mapped RemoteExceptions.
            throw mapSystemException(ex);
        }
        return copies;
    }

    private static NO_IMPLEMENT notImplemented(String what)
    {
        // COMPLETED_NO because these members do nothing before throwing.
        return new NO_IMPLEMENT(what + " is not implemented", 0, CompletionStatus.COMPLETED_NO);
    }

    public void writeAny(OutputStream out, Object obj)
    {
        throw notImplemented("writeAny");
    }

    public Object readAny(InputStream in)
    {
        throw notImplemented("readAny");
    }

    public void writeRemoteObject(OutputStream out, Object obj)
    {
        throw notImplemented("writeRemoteObject");
    }

    public void writeAbstractObject(OutputStream out, Object obj)
    {
        throw notImplemented("writeAbstractObject");
    }

    public void registerTarget(Tie tie, Remote target)
    {
        throw notImplemented("registerTarget");
    }

    public void unexportObject(Remote target)
    {
        throw notImplemented("unexportObject");
    }

    public Tie getTie(Remote target)
    {
        throw notImplemented("getTie");
    }

    public ValueHandler createValueHandler()
    {
        throw notImplemented("createValueHandler");
    }
}
