/*
 * Carries GIOP messages over one socket in both directions. run, on a reader thread, reads each
 * message whole. It either completes the pending future for a reply's request id or serves a
 * request, inline or on the ORB's thread pool, and sends back a reply built by the inner Reply.
 * Callers use call, which registers a future, sends under the output-stream lock and waits. The
 * code sets and partner version start from the constructor and are replaced by what the partner's
 * requests carry; close runs once, removes the connection from the table and fails every waiting
 * call.
 */
package com.ibm.rmi.iiop;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import com.ibm.CORBA.iiop.IIOPOutputStream;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ServiceContext;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;

/**
 * One socket to a partner, with a writer lock and a reader (from the ReaderPool) that hands
 * Replies to the waiting requests by id and Requests to the server dispatch.
 */
public class Connection implements Runnable, com.ibm.CORBA.iiop.PartnerVersion
{
    private static final String CLASS = Connection.class.getName();
    private static final int PARTNER_VERSION_CTX = 1229081874;

    private final ORB orb;
    private final Socket socket;
    private final DataInputStream in;
    private final java.io.OutputStream out;
    /**
     * Maps a request id to the CompletableFuture its caller waits on; run completes it with the
     * reply, or close completes it exceptionally.
     */
    private final Map pending = new ConcurrentHashMap();
    private volatile boolean closed;
    /**
     * Start time of the write in progress, or 0 when none; closeIfWriteStuck reads it from another
     * thread.
     */
    private volatile long writeStart;
    private volatile int charCodeSet, wcharCodeSet;
    private volatile short partnerMajor, partnerMinor, partnerExtended;
    /**
     * Both flags are guarded by this connection's monitor and make the contexts and the codebase
     * each go out once.
     */
    private boolean contextsSent, codeBaseSent;

    /**
     * codeSets are the server's (client side) or null (server side): the client picks the server's
     * native code sets when it knows them. The transport starts the reader (run).
     */
    public Connection(ORB orb, Socket socket, com.ibm.CORBA.iiop.CodeSetComponentInfo codeSets) throws IOException
    {
        this.orb = orb;
        this.socket = socket;
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream(), orb.getBufferSize()));
        out = socket.getOutputStream();
        // A partner code set is kept only when CodeSetMapping knows it. The server side passes
        // null, so 0 is unknown and the ORB's own encoding is used.
        charCodeSet = pick(codeSets == null ? 0 : codeSets.getCharCodeSet(), orb.getCharEncoding());
        wcharCodeSet = pick(codeSets == null ? 0 : codeSets.getWCharCodeSet(), orb.getWCharEncoding());
    }

    private static int pick(int theirs, int ours)
    {
        return CodeSetMapping.mapToJavaEncoding(theirs) != null ? theirs : ours;
    }

    public int getCharCodeSet()
    {
        return charCodeSet;
    }

    public int getWCharCodeSet()
    {
        return wcharCodeSet;
    }

    public short getPartnerMajor()
    {
        return partnerMajor;
    }

    public short getPartnerMinor()
    {
        return partnerMinor;
    }

    public short getPartnerExtended()
    {
        return partnerExtended;
    }

    public boolean isClosed()
    {
        return closed;
    }

    /**
     * The CodeSets and partner version contexts, on the first request or always; else null.
     */
    public synchronized List requestContexts(boolean always)
    {
        // After the first call, only always=true returns the contexts again.
        if (contextsSent && !always)
            return null;
        contextsSent = true;
        // The first four bytes stay zero, which context() reads as a big-endian flag. The char and
        // wchar code sets follow at offsets 4 and 8, where partnerContexts reads them.
        byte[] cs = ByteBuffer.allocate(12).putInt(4, charCodeSet).putInt(8, wcharCodeSet).array();
        return Arrays.asList(new ServiceContext(1, cs), orb.getPartnerServiceCtx());
    }

    public void run()
    {
        try
        {
            while (!closed)
            {
                byte[] m = new byte[12];
                in.readFully(m);
                // Anything other than GIOP major 1, minor 0 to 2, with bit 1 of the flags byte
                // clear, is answered with a MESSAGE_ERROR header and ends the reader.
                if (m[0] != 'G' || m[1] != 'I' || m[2] != 'O' || m[3] != 'P' || m[4] != 1 || m[5] > 2 || (m[6] & 2) != 0)
                {
                    send(GIOPMessage.header((byte) 0, GIOPMessage.MESSAGE_ERROR));
                    break;
                }
                // Bit 0 of the flags byte selects the byte order of the body size at bytes 8 to
                // 11; a size of 100 grows the array to 112 bytes, header included.
                int size = ByteBuffer.wrap(m).order((m[6] & 1) != 0 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN).getInt(8);
                m = Arrays.copyOf(m, 12 + size);
                in.readFully(m, 12, size);
                GIOPMessage g = new GIOPMessage(m);
                if (g.type == GIOPMessage.REPLY || g.type == GIOPMessage.LOCATE_REPLY)
                {
                    // A reply whose caller has already given up has no future left and is dropped.
                    CompletableFuture f = (CompletableFuture) pending.remove(g.requestId);
                    if (f != null)
                        f.complete(g);
                }
                else if (g.type == GIOPMessage.REQUEST || g.type == GIOPMessage.LOCATE_REQUEST)
                {
                    partnerContexts(g);
                    // The count goes up here and back down in serve's finally block.
                    table().count(1);
                    // Without the work queue, the reader serves the request itself and reads
                    // nothing more until it finishes.
                    if (orb.useWorkQueue())
                        orb.getThreadPool().execute(() -> serve(g));
                    else
                        serve(g);
                }
                else if (g.type == GIOPMessage.CLOSE_CONNECTION)
                    close(CompletionStatus.COMPLETED_NO);
                else if (g.type == GIOPMessage.MESSAGE_ERROR)
                    break;
            }
        }
        catch (Exception ex)
        {
            // Once closed is set a failing read is expected, so only failures on an open
            // connection are traced.
            if (Trc.enabled() && !closed)
                Trc.info(Trc.FINE, ex, CLASS, "run:151");
        }
        finally
        {
            // close returns at once if already closed, so every exit path can call it.
            close(CompletionStatus.COMPLETED_MAYBE);
        }
    }

    /**
     * Writes one whole message under the writer lock; COMM_FAILURE when the socket fails.
     */
    public void send(byte[] msg)
    {
        // Locking the stream keeps concurrent messages from interleaving their bytes.
        synchronized (out)
        {
            try
            {
                writeStart = System.currentTimeMillis();
                out.write(msg);
                out.flush();
            }
            catch (IOException ex)
            {
                // Closing first also fails every call waiting on this connection.
                close(CompletionStatus.COMPLETED_NO);
                throw new COMM_FAILURE(ex.toString(), 1229127202, CompletionStatus.COMPLETED_NO);
            }
            finally
            {
                writeStart = 0;
            }
        }
    }

    /**
     * Sends a request and waits for its reply (null for a oneway); NO_RESPONSE after timeout ms (0: no limit).
     */
    public GIOPMessage call(int requestId, byte[] msg, boolean responseExpected, int timeout)
    {
        // The future is registered before sending, so a reply that arrives before get is still
        // delivered.
        CompletableFuture f = new CompletableFuture();
        if (responseExpected)
            pending.put(requestId, f);
        try
        {
            if (closed)
                throw new COMM_FAILURE("connection closed", 1229127203, CompletionStatus.COMPLETED_NO);
            send(msg);
            if (!responseExpected)
                return null;
            // A timeout of 0 waits until a reply arrives or the connection closes.
            return (GIOPMessage) (timeout > 0 ? f.get(timeout, TimeUnit.MILLISECONDS) : f.get());
        }
        catch (TimeoutException | InterruptedException ex)
        {
            // An interrupted wait is reported the same way as a timeout.
            throw new org.omg.CORBA.NO_RESPONSE("no reply within " + timeout + " ms", 1229127204, CompletionStatus.COMPLETED_MAYBE);
        }
        catch (ExecutionException ex)
        {
            // Only close completes futures exceptionally, always with COMM_FAILURE, so the cause
            // is rethrown as it is.
            throw (SystemException) ex.getCause();
        }
        finally
        {
            // Removal in finally drops the entry after success, timeout or failure alike.
            pending.remove(requestId);
        }
    }

    /**
     * Closes the socket and fails the waiting requests with COMM_FAILURE of the given status.
     */
    public void close(CompletionStatus status)
    {
        synchronized (this)
        {
            // Only the first caller passes this check and does the cleanup.
            if (closed)
                return;
            closed = true;
        }
        SocketTransport.close(socket);
        table().remove(this);
        // Callers see COMPLETED_MAYBE when the reader ended, and COMPLETED_NO after a failed write
        // or a CLOSE_CONNECTION message.
        for (Object f : pending.values())
            ((CompletableFuture) f).completeExceptionally(new COMM_FAILURE("connection closed", 1229127203, status));
    }

    /**
     * Closes this connection when its current write has lasted longer than timeout ms.
     */
    public void closeIfWriteStuck(long timeout)
    {
        // Read once because send resets it to 0 concurrently; a value of 0 means no write is in
        // progress.
        long start = writeStart;
        if (start != 0 && System.currentTimeMillis() - start > timeout)
        {
            if (Trc.enabled())
                Trc.warn("socket write timed out: ", socket.toString(), CLASS, "closeIfWriteStuck:248");
            close(CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Remembers the code sets and partner version a request carries.
     */
    private void partnerContexts(GIOPMessage g)
    {
        ByteBuffer b = context(g, 1);
        if (b != null)
        {
            charCodeSet = b.getInt(4);
            wcharCodeSet = b.getInt(8);
        }
        b = context(g, PARTNER_VERSION_CTX);
        if (b != null)
        {
            // The extended number is a short at offset 2, and the int at 4 holds major in its high
            // 16 bits and minor in its low 16 bits: 0x00020003 gives major 2, minor 3.
            partnerExtended = b.getShort(2);
            partnerMajor = (short) (b.getInt(4) >>> 16);
            partnerMinor = (short) b.getInt(4);
        }
    }

    /** The data of a service context as an encapsulation in its byte order, or null. */
    private static ByteBuffer context(GIOPMessage g, int id)
    {
        byte[] d = (byte[]) g.contexts.get(id);
        // The first byte of the data is its byte-order flag, and nonzero means little-endian.
        return d == null ? null : ByteBuffer.wrap(d).order(d[0] != 0 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
    }

    private ConnectionTable table()
    {
        return ((TransportManager) orb.getTransport()).getConnectionTable();
    }

    private void serve(GIOPMessage g)
    {
        // The serving thread-local tells code run during dispatch which connection the request
        // came on; it is cleared in finally.
        table().serving.set(this);
        try
        {
            ObjectKey key = new ObjectKey(g.key);
            ServerSubcontract sc = orb.getSubcontractRegistry().getServerSubcontract(key);
            Reply h = new Reply(g);
            if (g.type == GIOPMessage.LOCATE_REQUEST)
            {
                // OBJECT_HERE (1) when the subcontract would serve the key: it answers _non_existent
                int status = 0;
                try
                {
                    // A subcontract that throws or returns null leaves status 0.
                    if (sc != null && sc.dispatch(key, "_non_existent", null, h) != null)
                        status = 1;
                }
                catch (RuntimeException ex)
                {
                }
                send(GIOPMessage.reply(g.minor, GIOPMessage.LOCATE_REPLY, g.requestId, status, null));
                return;
            }
            // When info is null, the Reply itself is passed as the response handler.
            com.ibm.rmi.pi.RequestInfoImpl info = h.info = com.ibm.rmi.pi.RequestInfoImpl.server(orb, g, key, h);
            org.omg.CORBA.portable.OutputStream o;
            try
            {
                if (info != null)
                    info.start(g.requestId);
                if (sc == null)
                    throw new org.omg.CORBA.OBJECT_NOT_EXIST("no object for key " + key, 1229127206, CompletionStatus.COMPLETED_NO);
                o = sc.dispatch(key, g.operation, g.body(orb, charCodeSet, wcharCodeSet), info != null ? info : h);
            }
            catch (SystemException ex)
            {
                // System exceptions become a reply with status 2; any other exception is wrapped
                // in UNKNOWN first.
                o = h.exception(ex);
            }
            catch (Exception ex)
            {
                o = h.exception(new org.omg.CORBA.UNKNOWN(ex.toString(), 1229127207, CompletionStatus.COMPLETED_MAYBE));
            }
            if (info != null)
                info.done();
            // A oneway is dispatched but gets no reply; a null stream from dispatch is answered
            // with an empty normal reply.
            if (g.responseExpected)
                send(((IIOPOutputStream) (o != null ? o : h.createReply())).toMessage());
        }
        catch (Exception ex)
        {
            if (Trc.enabled())
                Trc.info(Trc.FINE, ex, CLASS, "serve:316");
        }
        finally
        {
            table().serving.remove();
            table().count(-1);
        }
    }

    /**
     * Makes the reply streams of one request, in the request's GIOP version.
     */
    private class Reply implements org.omg.CORBA.portable.ResponseHandler
    {
        private final GIOPMessage request;
        com.ibm.rmi.pi.RequestInfoImpl info;

        Reply(GIOPMessage request)
        {
            this.request = request;
        }

        public org.omg.CORBA.portable.OutputStream createReply()
        {
            return stream(0);
        }

        public org.omg.CORBA.portable.OutputStream createExceptionReply()
        {
            return stream(1);
        }

        IIOPOutputStream exception(SystemException ex)
        {
            // Request info may swap the exception before it is marshalled as repository id, minor
            // code and completion status.
            if (info != null)
                ex = info.sendException(ex);
            IIOPOutputStream o = stream(2);
            o.write_string(GIOPMessage.repositoryId(ex));
            o.write_ulong(ex.minor);
            o.write_ulong(ex.completed.value());
            return o;
        }

        private IIOPOutputStream stream(int status)
        {
            // The codebase context is added at most once per connection and only to replies to a
            // REQUEST. If building it fails, the reply goes out without it and it is not retried.
            List ctx = info == null ? new ArrayList() : info.contexts(null);
            synchronized (Connection.this)
            {
                if (!codeBaseSent && orb.getCbSupported() && request.type == GIOPMessage.REQUEST)
                {
                    codeBaseSent = true;
                    try
                    {
                        com.ibm.CORBA.iiop.CDROutputStream e = orb.newOutputStream();
                        e.putEndian();
                        ((com.ibm.rmi.IOR) orb.getServantIOR(Connection.this)).write(e);
                        ctx.add(new ServiceContext(6, e.toByteArray()));
                        e.releaseBuffer();
                    }
                    catch (Exception ex)
                    {
                        if (Trc.enabled())
                            Trc.info(Trc.FINE, ex, CLASS, "stream:370");
                    }
                }
            }
            IIOPOutputStream o = orb.newOutputStream(Connection.this);
            // The reply header uses the request's GIOP minor and request id.
            o.writeHeader(request.minor, GIOPMessage.reply(request.minor, GIOPMessage.REPLY, request.requestId, status, ctx));
            return o;
        }
    }
}
