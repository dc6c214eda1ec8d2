package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPConnectionInfo;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.iiop.GIOPConnectionProfile;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.LSDPlugin_02;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.SocketConnection;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.CodeSetComponentInfo;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.channel.giop.GIOPClientLink;
import com.ibm.rmi.channel.giop.GIOPConnection;
import com.ibm.rmi.channel.giop.MessageReader;
import com.ibm.rmi.channel.giop.MessageWriter;
import com.ibm.rmi.util.GIOPVersion;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.Utility;
import com.ibm.ws.buffermgmt.impl.WsByteBufferPoolManagerImpl;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UNKNOWN;

/**
 * Connection is a class which is used by the client and server ORB to
 * encapsulate everything they need to send requests and replies.
 */
public class Connection
        implements
        CDRConnection,
        PartnerVersion,
        ORBConnection,
        GIOPConnectionInfo
{

    private static final String CLASS = Connection.class.getName();

    private static final boolean NO_RESPONSE_EXPECTED = false;
    private static final boolean RESPONSE_EXPECTED = true;

    /**
     * Marker appended after a request's last fragment. getNextFragment compares it by identity and
     * throws MARSHAL when a reader asks past it.
     */
    public static final Object END_FRAG = new Object();

    /**
     * Marker a CancelRequest puts at the head of a fragment list. getNextFragment turns it into
     * CancelRequestException.
     */
    public static final Object CANCEL_REQUEST = new Object();

    // Mechanism for determining Connection "age" in order to implement LRU.
    private static AtomicLong globalTimeCounter = new AtomicLong(0);

    // Saved from the transport connection when the connection is purged.
    private int localPort = -1;
    private int remotePort = -1;
    private String remoteHost;
    private String localHost;

    protected ORB orb;

    public ORB getORB() {
        return orb;
    }

    /**
     * Returns the list of fragments registered for <code>requestId</code>.
     *
     * @param requestId
     * @return the fragments associated with <code>requestId</code>, or null
     */
    public LinkedList getFragmentsList(int requestId) {
        return (LinkedList) fragments.get(requestId);
    }

    /**
     * Sends a locate request to the target. Returns the forwarded IOR, or
     * null if the object is here.
     */
    public IOR locate(int requestId, IOR targetIOR, IOR addressingInfo,
                      byte giopMajor, byte giopMinor, short addressingDisposition) {
        return _locate(requestId, targetIOR, addressingInfo, giopMajor,
                       giopMinor, addressingDisposition, 0);
    }

    /**
     * A LOC_NEEDS_ADDRESSING_MODE reply triggers one retry with the disposition it names. A second
     * such reply raises INTERNAL, and nRetries counts these retries.
     */
    private IOR _locate(int requestId, IOR targetIOR, IOR addressingInfo,
                        byte giopMajor, byte giopMinor, short addressingDisposition,
                        int nRetries) {
        LocateRequestMessage request = new LocateRequestMessage(requestId,
                        targetIOR,
                        addressingInfo,
                        giopMajor,
                        giopMinor,
                        addressingDisposition);
        IIOPOutputStream os = (IIOPOutputStream) orb.newOutputStream(this, giopMajor, giopMinor);

        if (!useCFW) {
            // write the header
            os.setMode((byte) 1);
            request.write(os);
            os.setMode((byte) 0);
        }

        os.setMessage(request);

        IIOPReader is = send(os, false);

        LocateReplyMessage reply = (LocateReplyMessage) is.getMessage();

        switch (reply.getLocateReplyStatus()) {
            case 0: // UNKNOWN_OBJECT
                throw new OBJECT_NOT_EXIST("LocateRequest " + requestId
                                + " received LocateReply.UNKNOWN_OBJECT",
                                1229126657,
                                CompletionStatus.COMPLETED_NO);
            case 1: // OBJECT_HERE
                return null;
            case 2: // OBJECT_FORWARD
                // For OBJECT_FORWARD, the forwarded IOR follows in the reply body and is read from
                // the same stream.
                com.ibm.rmi.IOR targetIOR2 = new com.ibm.rmi.IOR(orb);
                targetIOR2.read((EncoderInputStream) is);
                return targetIOR2;
            case 4: // LOC_SYSTEM_EXCEPTION
                throw reply.getSystemException();
            case 5: // LOC_NEEDS_ADDRESSING_MODE
                short am = reply.getAddressingDisposition();
                if (nRetries > 0)
                    throw new INTERNAL("LocateRequest " + requestId
                                    + " received LocateReply.LOC_NEEDS_ADDRESSING_MODE twice",
                                    1229125049,
                                    CompletionStatus.COMPLETED_NO);
                return _locate(requestId,
                               targetIOR,
                               addressingInfo,
                               giopMajor,
                               giopMinor,
                               am,
                               nRetries + 1);
            default:
                throw new INTERNAL("LocateRequest " + requestId
                                + " received unknown LocateReply status: "
                                + reply.getLocateReplyStatus(), 1229124997, CompletionStatus.COMPLETED_NO);
        }
    }

    private static long nextGlobalTimeStamp() {
        // globalTimeCounter is initialized to zero so incrementAndGet() will
        // always return a value > 0.
        return globalTimeCounter.incrementAndGet();
    }

    private static long getGlobalTimeStamp() {
        return globalTimeCounter.get();
    }

    // True if the current thread has no use record for this connection.
    public boolean usedOnCurrentThread() {
        return threadLocal.get() == null;
    }

    // The free list this connection belongs to.
    private Collection freeList = null;

    @Override
    public void setFreeList(Collection aFreeList) {
        freeList = aFreeList;
    }

    @Override
    public Collection getFreeList() {
        return freeList;
    }

    // Set once a thread has grabbed this connection.
    private AtomicBoolean taken = new AtomicBoolean(false);

    @Override
    public boolean checkAndGrab() {
        // Only the thread whose compare-and-set flips taken from false to true gets the
        // connection. send clears it again when usage drops to 0.
        return taken.compareAndSet(false, true);
    }

    @Override
    public boolean isServer() {
        return isServer;
    }

    private AtomicInteger usage = new AtomicInteger(0); //usage count

    @Override
    public int getUsage() {
        return usage.get();
    }

    @Override
    public int incrementUseCount() {
        return usage.incrementAndGet();
    }

    @Override
    public int decrementUseCount() {
        return usage.decrementAndGet();
    }

    /*
     * Return the product of this connection's usage count and its age, ignoring
     * the last use recorded on the current thread. A connection that has never
     * been used yields Long.MIN_VALUE.
     */
    @Override
    public long considerForCurrentThread() {
        if (Trc.enabled()) {
            Trc.begin(Trc.FINEST, CLASS, "considerForCurrentThread651");
        }

        // With a use record on this thread, its lastUse is subtracted from useCount. For example,
        // useCount 10, lastUse 4 and usage 3 give an age of 6 and a suitability of 18.
        UseMeter um = (UseMeter) threadLocal.get();
        long ignorableUseMillis = 0;
        if (um != null)
            ignorableUseMillis -= um.lastUse;

        long currentAge;
        synchronized (countMutex) {
            // if the connection has never been used..never consider it
            currentAge = ignorableUseMillis + useCount;
            if (currentAge == 0)
                return Long.MIN_VALUE;
        }

        long suitability = usage.get() * currentAge;
        if (Trc.enabled()) {
            Trc.complete(Trc.FINEST, "suitability = " + suitability, CLASS, "considerForCurrentThread673");
        }
        return suitability;
    }

    // On a free list, we want older connections to be used before newer
    // connections. This is the LRU strategy.
    @Override
    public boolean isMoreStaleThan(ORBConnection other) {
        if (other == null) // Anything is older than null
            return true;

        // Assumes other is a Connection. Equal timestamps don't count as staler.
        if (timeStamp < ((Connection) other).timeStamp) {
            return true;
        }
        return false;
    }

    @Override
    public synchronized int getLocalPort() {
        if (transportConnection != null) {
            return transportConnection.getLocalPort();
        } else {
            return localPort;
        }
    }

    @Override
    public synchronized String getLocalHost() {
        if (transportConnection != null) {
            return transportConnection.getLocalHost();
        } else {
            return localHost;
        }
    }

    /**
     * notifyAll wakes threads in waitForStateChange, such as senders blocked in checkEstablished
     * while the connection is OPENING.
     */
    private synchronized void setState(State newState) {
        state = newState;
        notifyAll();
    }

    private synchronized void waitForStateChange(State currState) {
        // The loop runs until the state differs, so interrupts and spurious wakeups don't end the
        // wait.
        while (state == currState) {
            try {
                wait();
            } catch (InterruptedException ex) {
                // Ignore this.
                // All places where this is called expect such an event.
            }
        }
    }

    public void pmiInit() {
        if (orb != null) {
            pmiServer = orb.getPMIServer();
        }
    }

    public void lsdInit() {
        if (orb != null) {
            lsdPlugin = orb.getLSDPlugin();
        }
    }

    /**
     * Constructs a connection
     *
     * @param orb
     *            the ORB associated with this connection
     */
    public Connection(ORB orb, ServerGIOP server_, boolean s) {

        if (Trc.enabled()) {
            Trc.begin(Trc.FINEST, CLASS, "<init>795");
        }

        this.orb = orb;
        this.server = server_;
        fragments = new Hashtable();
        bufferSize = orb.getBufferSize();
        // Reads fill only the first half of buf, and createInputStream sizes its read-ahead
        // against it; a 2048-byte buffer gives 1024.
        halfBufferSize = bufferSize / 2;
        buf = new byte[bufferSize];
        requestTimeout = orb.getRequestTimeout();
        locateTimeout = orb.getLocateRequestTimeout();
        fragTimeout = orb.getFragmentTimeout();
        // A fragment timeout of 0 makes getNextFragment wait without limit.
        finiteFragTimeout = (0 != fragTimeout);
        allowUserInterrupt = orb.getAllowUserInterrupt();

        addressingDisposition = orb.getAddressingDisposition();

        // connection is created for an accept socket
        if (s)
            isServer = true;

        // The connection stays OPENING until setStreams, and checkEstablished and isClosed block
        // until then.
        state = State.OPENING;

        pmiInit();
        lsdInit();

        // Keep a local copy. Setting a new connection multiplicity value
        // will not be reflected on connections which already exist.
        connectionMultiplicity = orb.getConnectionMultiplicity();

        if (Trc.enabled()) {
            Trc.complete(Trc.FINEST, CLASS, "<init>831");
        }

    }

    /** partner's major ORB version; -1 = unknown value */
    private short partnerMajor = -1;

    /** partner's minor ORB version; -1 = unknown value */
    private short partnerMinor = -1;

    /** partner's extended ORB version bits; -1 = unknown value */
    private short partnerExtended = -1;

    private boolean fragHasCompleteMsgHdr = false;

    /**
     * Sets the partner's ORB version. Once set, subsequent attempts to
     * overwrite the value are ignored and a trace is generated if the value
     * differs.
     */
    public void setPartnerVersion(short major, short minor, short extended) {
        // The first call with a known major version wins. The test outside the lock keeps later
        // calls lock-free, and the test inside keeps two concurrent first calls from both setting.
        // A later, different version is only traced.
        if (this.partnerMajor == -1 && major != -1) {
            synchronized (this) {
                if (this.partnerMajor == -1) {
                    this.partnerMajor = major;
                    this.partnerMinor = minor;
                    this.partnerExtended = extended;
                    // Derived once from the extended bits when the version is first set, and never
                    // updated afterwards.
                    fragHasCompleteMsgHdr = PartnerVersionUtil.hasCompleteHeaderInFirstFragment(this.partnerExtended);

                    if (Trc.enabled()) {
                        Trc.info(Trc.FINEST, "partnerVersion=0x",
                                 Trc.hex(major), ":", Trc.hex(minor), ":", Trc.hex(extended), CLASS, "setPartnerVersion:849");
                    }

                    return;
                }
            }
        }
        if ((this.partnerMajor != major ||
             this.partnerMinor != minor ||
             this.partnerExtended != extended)) {
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, "PartnerVersion conflict: received 0x",
                         Trc.hex(major), ":", Trc.hex(minor), ":", Trc.hex(extended),
                         ". Already set to 0x", Trc.hex(this.partnerMajor), ":", Trc.hex(this.partnerMinor), ":", Trc.hex(this.partnerExtended),
                         CLASS, "setPartnerVersion:864");
            }
        }
    }

    public boolean partnerSendCompleteMsgHeader() {
        return fragHasCompleteMsgHdr;

    }

    /**
     * Returns partner's major ORB version, if known, else 0xFFFF.
     */
    @Override
    public short getPartnerMajor() {
        // While the version is unset, it is read under the lock so that a value set by another
        // thread is seen.
        if (partnerMajor == -1) {
            synchronized (this) {
                return partnerMajor;
            }
        }
        return partnerMajor;
    }

    /**
     * Returns partner's minor ORB version, if known, else 0xFFFF.
     */
    @Override
    public short getPartnerMinor() {
        if (partnerMajor == -1) {
            synchronized (this) {
                return partnerMinor;
            }
        }
        return partnerMinor;
    }

    /**
     * Returns partner's extended ORB version, if known, else 0xFFFF.
     */
    @Override
    public short getPartnerExtended() {
        if (partnerMajor == -1) {
            synchronized (this) {
                return partnerExtended;
            }
        }
        return partnerExtended;
    }

    /**
     * StreamFormatVersion sent by partner; 0 until set.
     */
    private byte streamFormatVersion = 0;

    @Override
    public byte getStreamFormatVersion() {
        return streamFormatVersion;
    }

    /**
     * Called when a ServiceContext is received from the partner indicating
     * the partners streamFormatVersion. Once set, it can not change.
     */
    public void setStreamFormatVersion(byte version) {
        // 0 counts as unset, so receiving 0 never fixes a value. The first non-zero value is kept.
        if (streamFormatVersion == 0) {
            this.streamFormatVersion = version;
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, "streamFormatVersion=" + version, CLASS, "setStreamFormatVersion927");
            }
        } else if (streamFormatVersion != version) {
            // trace conflicting values
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, "StreamFormatVersion conflict: received=" + version
                                     + ",  already set="
                                     + streamFormatVersion, CLASS, "setStreamFormatVersion931");
            }
        }
    }

    private void addCodesetsContextIfPossible(ArrayList list, IOR ior) {
        CodeSetComponentInfo codesets = (CodeSetComponentInfo) ior.getCodeSetComponentInfo();
        if (codesets != null) {
            CodeSetComponentInfo.CodeSetContext result = (CodeSetComponentInfo.CodeSetContext) orb.getCodeSetComponentInfo()
                            .negotiate(codesets);
            if (result != null)
                setCodeSets(result.getCharCodeSet(), result.getWCharCodeSet());

            com.ibm.CORBA.iiop.CDROutputStream os = orb.newOutputStream();
            os.putEndian();
            result.write(os);
            list.add(com.ibm.CORBA.iiop.ORB.createServiceContext(1, os.toByteArray()));
            os.releaseBuffer();
            codeSetNegotiationCompleted = true;
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, "CodeSet Negotiation Completed", CLASS, "negotiateCodesets:969");
            }
        }
    }

    private void addInitialContexts(ArrayList list, byte giopMajor, byte giopMinor) {
        list.add(orb.getPartnerServiceCtx());
        if (GIOPVersion.getGIOPVersion(giopMajor, giopMinor).advertiseCustomMarshalStreamFormatVersion()) {
            list.add(orb.getStreamFormatVersionCtx());
        }
    }

    private void addCodeBaseContext(ArrayList list) {
        if (orb.getCbSupported()) {
            IIOPOutputStream os = (IIOPOutputStream) orb.newOutputStream(this);
            os.setMode((byte) 1);
            os.putEndian();
            os.write_Object(orb.getCodeBaseServant(this));
            list.add(com.ibm.CORBA.iiop.ORB.createServiceContext(6, os.toByteArray()));
            os.releaseBuffer();
        }
    }

    private void setConnectionContexts(ArrayList list) {
        // Rebuilding the connection contexts restarts the initial phase.
        // postInitialRequestContexts is cleared, and requestContexts is recomputed once that flag
        // is set again.
        connectionContexts = new ServiceContext[list.size()];
        list.toArray(connectionContexts);
        postInitialRequestContexts = false;
        requestContexts = null;
    }

    /**
     * Returns the service contexts to send with a request on this connection.
     */
    public final synchronized ServiceContext[] getServiceContexts(IOR ior, byte giopMajor, byte giopMinor) {
        // Bootstrap IORs get only the partner context and leave the connection's context state
        // untouched.
        if (ior.isBootstrap()) {
            return new ServiceContext[]{orb.getPartnerServiceCtx()};
        }
        // The first request carries the full set: the partner version, the stream format version
        // when the GIOP version advertises it, code sets if the IOR has them, and the code base
        // context when supported.
        if (connectionContexts == null) {
            ArrayList list = new ArrayList();
            addInitialContexts(list, giopMajor, giopMinor);
            addCodesetsContextIfPossible(list, ior);
            addCodeBaseContext(list);
            setConnectionContexts(list);
            return connectionContexts;
        }
        // If the first IOR had no code set info, the first later IOR that has it adds the code set
        // context.
        if (!codeSetNegotiationCompleted && ior.getCodeSetComponentInfo() != null) {
            ArrayList list = new ArrayList(Arrays.asList(connectionContexts));
            addCodesetsContextIfPossible(list, ior);
            setConnectionContexts(list);
            return connectionContexts;
        }
        if (!isPostInitialRequestContexts()) {
            return connectionContexts;
        }
        // After the initial phase the list is fixed once. It holds all connection contexts when
        // the ORB always sends them, only the partner and stream format contexts for partners that
        // don't cache them, and nothing for partners that do.
        if (requestContexts == null) {
            if (orb.alwaysSendConnectionContexts()) {
                requestContexts = connectionContexts;
            } else if (!PartnerVersionUtil.requestContextsAreCached(partnerMajor, partnerMinor, partnerExtended)) {
                ArrayList list = new ArrayList();
                addInitialContexts(list, giopMajor, giopMinor);
                requestContexts = new ServiceContext[list.size()];
                list.toArray(requestContexts);
            } else {
                requestContexts = new ServiceContext[0];
            }
        }
        return requestContexts;
    }

    /**
     * Returns the service contexts to send with a reply, or null if none
     * need to be sent.
     */
    public final ServiceContext[] getServiceContextReplyList() {
        // Once replies are past their initial phase, nothing is sent unless the ORB always sends
        // connection contexts. Otherwise the code base context, or an empty list, is built once
        // and reused.
        if (!orb.alwaysSendConnectionContexts() && isPostInitialReplyContexts()) {
            return null;
        }
        synchronized (replyContextsLock) {
            if (replyContexts == null) {
                if (orb.getCbSupported()) {
                    replyContexts = new ServiceContext[1];
                    IIOPOutputStream os = (IIOPOutputStream) orb.newOutputStream(this);
                    os.setMode((byte) 1);
                    os.putEndian();
                    os.write_Object(orb.getCodeBaseServant(this));
                    replyContexts[0] = com.ibm.CORBA.iiop.ORB.createServiceContext(6, os.toByteArray());
                    os.releaseBuffer();
                } else {
                    replyContexts = new ServiceContext[0];
                }
            }
        }
        return replyContexts;
    }

    public void setAddressingDisposition(short disposition) {
        synchronized (addrDispLock) {
            this.addressingDisposition = disposition;
        }
    }

    public short getAddressingDisposition() {
        synchronized (addrDispLock) {
            return addressingDisposition;
        }
    }

    public boolean isPostInitialRequestContexts() {
        return postInitialRequestContexts;
    }

    public boolean isPostInitialReplyContexts() {
        return postInitialReplyContexts;
    }

    public void setPostInitialRequestContexts() {
        postInitialRequestContexts = true;
    }

    public void setPostInitialReplyContexts() {
        postInitialReplyContexts = true;
    }

    private final Object codesetLock = new Object();
    private final Object addrDispLock = new Object();
    private final Object replyContextsLock = new Object();

    /**
     * Did we already negotiate one-time code set components for this
     * connection? Synchronized by 'synchronized(this)"
     */
    private boolean codeSetNegotiationCompleted = false;

    /*
     * Negotiated transmission code sets for char and wchar; 0 until set.
     *
     * Synchronized by codesetLock
     */
    private int tcsChar = 0;
    private int tcsWChar = 0;

    /*
     * Addressing disposition used for this connection.
     *
     * Synchronized by addrDispLock
     */
    private short addressingDisposition = (short)0;

    /**
     * Encoded code base server IOR. When set, codeBaseServerIORByteArray is
     * cleared; either form may be computed from the other or from the IOR.
     */
    private WsByteBuffer[] codeBaseServerIORBytes;

    /** Whether codeBaseServerIORBytes are released when replaced. */
    private boolean toReleaseCodeBaseServerIORBytes;

    /**
     * Encoded code base server IOR as a byte array, starting with the
     * endian flag. When set, codeBaseServerIORBytes is cleared.
     */
    private byte[] codeBaseServerIORByteArray;

    /**
     * The code base server IOR of the partner.
     */
    private IOR codeBaseServerIOR = null;
    private FVDCodeBaseDelegate codeBaseDelegate = null;
    private final Object codeBaseServerIORLock = new Object();

    // let any thread know, byte array of code base server ior has been set
    private static class codeBaseServerIORByteArrayLock {
    }
    private final codeBaseServerIORByteArrayLock codeBaseByteArrayLock = new codeBaseServerIORByteArrayLock();

    private String connectionString = null;

    /**
     * Returns the unique connection string from this connection.
     */
    private String getConnectionString() {
        // Built once and cached. Building it waits in checkEstablished while the connection is
        // OPENING.
        if (connectionString == null) {
            StringBuilder builder = new StringBuilder();
            builder.append("P=").append(ORB.orbLoadTime);
            builder.append(":");

            builder.append("O=").append(orb.thisInstanceNumber);
            builder.append(":");
            builder.append(getConnectionParameterString());
            connectionString = builder.toString();
        }
        return connectionString;
    }

    /** used for requests */
    private ServiceContext[] requestContexts = null;

    /** used for replies */
    private ServiceContext[] replyContexts = null;

    /** used for the initial requests on the connection */
    private ServiceContext[] connectionContexts = null;

    /**
     * Once true, requests no longer need to carry all of the connection
     * contexts.
     *
     * Synchronized by 'synchronized(this)"
     */
    private boolean postInitialRequestContexts = false;

    /**
     * Once true, replies no longer need to carry the initial reply contexts.
     */
    private boolean postInitialReplyContexts = false;

    protected InputStream inputStream;
    protected OutputStream outputStream;
    private State state;
    private MessageReader inputContext;
    private MessageWriter outputContext;
    private boolean processingInput = false;

    public InputStream getInputStream() {
        return inputStream;
    }

    public ServerGIOP getServerGIOP() {
        return server;
    }

    protected boolean versionIdSent = false;

    // Whether the version ID has been sent out for this connection.
    public boolean isVersionIdSent() {
        return versionIdSent;
    }

    // This should be called after version ID is sent out for this connection.
    public void setVersionIdSent() {
        versionIdSent = true;
    }

    byte[] buf;
    /**
     * buf holds unconsumed data from startMsgOffset up to endDataOffset; everything before
     * startMsgOffset has already been handed to streams.
     */
    private int startMsgOffset = 0;
    private int endDataOffset = 0;
    private int bytesAlreadyRead = 0;
    private int bufferSize = 2048;
    private int halfBufferSize = bufferSize / 2;

    private final int requestTimeout; // milliseconds
    private final int locateTimeout; // milliseconds
    private int fragTimeout = 0; // milliseconds
    private final boolean finiteFragTimeout;
    private final boolean allowUserInterrupt;

    private TransportConnection transportConnection = null;
    private Object removeToken;

    public IIOPInputStream createInputStream() throws Exception {

        if (Trc.enabled()) {
            Trc.begin(Trc.FINEST, CLASS, "createInputStream1505");
        }

        // Counts buffered bytes from the start of the current message, which may include
        // read-ahead left by an earlier call. For example, startMsgOffset 300 and endDataOffset
        // 310 give 10, short of the 12-byte GIOP header.
        bytesAlreadyRead = endDataOffset - startMsgOffset;
        Message message = null;
        IIOPInputStream is = null;

        byte[] msgBuf = null;

        // With fewer than 12 bytes the header, and so the message size, can't be parsed yet.
        if (bytesAlreadyRead < 12) {
            // Reads land only in the first half of buf. Once the data end passes 80% of that half
            // (819 bytes with a 2048-byte buffer), the partial header moves to offset 0 of a fresh
            // array so the next read has room.
            if (endDataOffset > 0.8 * halfBufferSize) {
                // move the partial message to the start of a new buffer
                byte[] newBuf = new byte[bufferSize];
                System.arraycopy(buf, startMsgOffset, newBuf, 0,
                                 bytesAlreadyRead);
                buf = newBuf;
                startMsgOffset = 0;
                endDataOffset = bytesAlreadyRead;
            }
            // At least the missing header bytes are read, up to the end of the first half. When
            // nothing is buffered yet, the first read waits for a single byte so that an idle
            // connection is not counted as processing input.
            readMoreData(this.buf, endDataOffset, (12 - bytesAlreadyRead),
                         (halfBufferSize - endDataOffset), 0 == bytesAlreadyRead);
        }

        try {
            // A GIOP minor version above the ORB's maximum is answered with a MessageError before
            // the exception propagates to the reader loop.
            message = (Message) Message.createMessage(this.buf, startMsgOffset);
            if (message.getGIOPMinor() > orb.getMaxGIOPMinor()) {
                throw new GIOPVersionException((new Byte(message.getGIOPMajor())).toString() + '.' + (new Byte(message.getGIOPMinor())).toString());
            }

        } catch(GIOPVersionException ex) {
            if (Trc.enabled()) {
                Trc.warn("Exception=" + ex, CLASS, "createInputStream1544");
            }
            sendGIOPExceptionMessage(ex);
            throw ex;
        }

        int msgSize = message.getSize();
        // A negative size is rejected here, before it drives the buffer sizing and read lengths
        // below.
        if (msgSize < 0) {
            throw new MARSHAL("Bad GIOP message size: " + msgSize);
        }

        // Only the first message fixes the GIOP version kept for this connection, which
        // sendCloseConnection uses. Later messages of another version don't change it.
        if (firstMessage) {
            // set major and minor here so requests are handled the same way
            GIOPMajor = message.getGIOPMajor();
            GIOPMinor = message.getGIOPMinor();
            firstMessage = false;
        }

        // A message that can't end inside buf gets its own array. Every byte buffered so far
        // belongs to it, since endDataOffset never passes buf.length. The first size is the
        // smaller of msgSize and bufferSize, or the bytes at hand if those are more. For example,
        // a 10000-byte message with a 2048-byte buffer starts at 2048.
        if (startMsgOffset + msgSize > buf.length) {

            // start with a buffer sized to the data at hand and grow it as the
            // rest of the message arrives
            msgBuf = new byte[Math.min(msgSize, Math.max(bufferSize, bytesAlreadyRead))];
            System.arraycopy(buf, startMsgOffset, msgBuf, 0, bytesAlreadyRead);

        }
        if (msgSize > bytesAlreadyRead) {
            if (msgBuf == null) {
                // read more data into the buffer
                int maxWriteLen;
                // When the message would run past 80% of the first half, exactly the remainder is
                // read. Otherwise read-ahead fills up to halfBufferSize, and the surplus stays
                // between startMsgOffset and endDataOffset for the next call.
                if (startMsgOffset + msgSize > (0.8 * halfBufferSize)) {
                    // read only the rest of this message
                    maxWriteLen = msgSize - bytesAlreadyRead;
                } else {
                    // there is enough room in the buffer to read ahead
                    maxWriteLen = halfBufferSize - endDataOffset;
                }
                readMoreData(buf, endDataOffset, (msgSize - bytesAlreadyRead),
                             maxWriteLen, false);
            } else {
                // read more data into the msgBuf
                int filled = bytesAlreadyRead;
                // The array doubles whenever it is full, capped at msgSize, so the example grows
                // 2048, 4096, 8192, 10000. Each read asks for exactly the free space, so no byte
                // past this message is consumed.
                while (filled < msgSize) {
                    if (filled == msgBuf.length) {
                        int newLen = (int) Math.min((long) msgSize, 2L * msgBuf.length);
                        msgBuf = Arrays.copyOf(msgBuf, newLen);
                    }
                    int len = msgBuf.length - filled;
                    readMoreData(msgBuf, filled, len, len, false);
                    filled += len;
                }
            }
        }
        // Advancing startMsgOffset leaves any read-ahead beyond this message in place for the next
        // call.
        if (msgBuf == null) {
            // data for the stream is in the main buffer
            is = createStreamObject(buf, startMsgOffset, message);
            startMsgOffset = startMsgOffset + msgSize;
        } else {
            // data for the stream has its own buffer
            is = createStreamObject(msgBuf, 0, message);
            // Setting endDataOffset back to startMsgOffset drops the copied partial message from
            // buf, and the next header is read fresh at that offset.
            endDataOffset = startMsgOffset;
        }

        if (Trc.enabled()) {
            Trc.complete(Trc.FINEST, CLASS, "createInputStream1605");
        }
        return is;

    }

    public ServiceContext[] getConnectionServiceContexts() {
        return connectionContexts;
    }

    public ServiceContext[] getRequestServiceContexts() {
        return requestContexts;
    }

    public ServiceContext[] getReplyServiceContexts() {
        return replyContexts;
    }

    private IIOPInputStream createStreamObject(final byte[] buf,
                    final int startMsgOffset,
                    final Message msg) throws Exception {

        if (Trc.enabled()) {
            Trc.begin(Trc.FINEST, CLASS, "createStreamObject1630");
        }

        final Connection conn = this; // Used in doPrivileged block

        switch (msg.getType()) {
            case 0: { // Request
                (((RequestMessage) msg)).setOrb((com.ibm.CORBA.iiop.ORB) orb);

                ServerRequestImpl sri = null;

                try {
                    sri = (ServerRequestImpl) AccessController.doPrivileged(
                                    new PrivilegedExceptionAction() {
                                        @Override
                                        public Object run() throws IOException {
                                            return new ServerRequestImpl(conn, buf, (RequestMessage) msg, startMsgOffset);
                                        }
                                    });
                } catch(PrivilegedActionException e) {
                    throw e.getException();
                }

                if (Trc.enabled()) {
                    Trc.complete(Trc.FINEST, CLASS, "createStreamObject1654");
                }
                return sri;
            }
            case 3: { // LocateRequest
                ((LocateRequestMessage) msg).setOrb((com.ibm.CORBA.iiop.ORB) orb);

                break; // break out and return below
            }
            case 1: { // Reply
                ClientResponseImpl cri = null;
                try {
                    cri = (ClientResponseImpl) AccessController.doPrivileged(
                                    new PrivilegedExceptionAction() {
                                        @Override
                                        public Object run() throws IOException {
                                            return new ClientResponseImpl(conn, buf, (ReplyMessage) msg, startMsgOffset);
                                        }
                                    });
                } catch(PrivilegedActionException e) {
                    throw e.getException();
                }

                if (Trc.enabled()) {
                    Trc.complete(Trc.FINEST, CLASS, "createStreamObject1674");
                }

                return cri;
            }
            case 2: // CancelRequest
            case 4: // LocateReply
            case 5: // CloseConnection
            case 6: // MessageError
            case 7: { // Fragment
                break; // break out and return below
            }
            default: {
                if (Trc.enabled()) {
                    Trc.complete(Trc.FINEST, CLASS, "createStreamObject1702");
                }
                throw new INTERNAL("Bad GIOP message type:0x"
                                + (Integer.toHexString(msg.getType())), 1229125000, CompletionStatus.COMPLETED_NO);
            }
        }
        // every message other than a request or a reply gets a plain input stream
        IIOPInputStream iis = null;
        try {
            iis = (IIOPInputStream) AccessController.doPrivileged(
                            new PrivilegedExceptionAction() {
                                @Override
                                public Object run() throws IOException {
                                    return new IIOPInputStream(conn, buf, msg, startMsgOffset);
                                }
                            });
        } catch(PrivilegedActionException e) {
            throw e.getException();
        }

        if (Trc.enabled()) {
            Trc.complete(Trc.FINEST, CLASS, "createStreamObject1698");
        }

        return iis;
    }

    private void readMoreData(byte[] buf, int startReadOffset, int minimumLen,
                              int maxLen, boolean tryForAnyDataFirst) throws IOException {

        boolean readAllDataUpToMax = tryForAnyDataFirst;
        int totalRead = 0;

        // Count consecutive read errors; give up after 5. A successful read
        // resets both counters.
        int socketErrorCount = 0;
        int interruptedIOErrorCount = 0;

        int bytesRead = 0;

        while (totalRead < minimumLen) {
            try {
                int curOffset = startReadOffset + totalRead;
                int curMaxLen = maxLen - totalRead;
                // While nothing has arrived yet, a single byte is awaited with processingInput
                // false, so isBusy and cleanUp treat the idle wait as not busy. After the first
                // byte the flag is set again and bulk reads resume.
                if (readAllDataUpToMax) {

                    // wait for the first byte without being marked as processing input
                    try {
                        setProcessingInput(false);
                        bytesRead = inputStream.read(buf, curOffset, 1);
                    } finally {
                        setProcessingInput(true);
                    }

                } else {

                    bytesRead = inputStream.read(buf, curOffset, curMaxLen);
                }
                socketErrorCount = 0; // reset counters on successful read
                interruptedIOErrorCount = 0;
            } catch(SocketTimeoutException ste) {
                // This comes for the read timeout
                throw ste;
            } catch(InterruptedIOException ioex) {
                // SocketTimeoutException extends InterruptedIOException, so its clause above must
                // stay first. A read timeout then propagates at once instead of counting toward
                // the five retries. Bytes moved before an interrupt still count.
                interruptedIOErrorCount++;
                bytesRead = ioex.bytesTransferred;
                if (interruptedIOErrorCount >= 5) {
                    throw ioex;
                }
            } catch(SocketException sex) {
                socketErrorCount++;
                // A socket error transfers nothing, so the loop retries at the same offset. Five
                // errors in a row, with no successful read between them, abandon the read.
                bytesRead = 0;
                if (socketErrorCount >= 5) {
                    throw sex;
                }
            }

            // A read of -1 marks end of stream. doReaderWorkOnce then purges the connection
            // without an FFDC entry.
            if (bytesRead < 0) {
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST, CLASS, "readMoreData:1764", " Reached the end of the stream -- ConnId:" + this.hashCode());
                }

                throw new EOFException("Reached the end of the stream");
            }
            totalRead += bytesRead;
            // Once any byte has been read, the single-byte wait mode ends for the remaining
            // iterations.
            readAllDataUpToMax = readAllDataUpToMax && (0 == totalRead);
        } // while
        // Only reads into this.buf advance endDataOffset and bytesAlreadyRead. Callers reading
        // into their own array track the fill themselves.
        if (buf == this.buf) {
            endDataOffset += totalRead;
            bytesAlreadyRead += totalRead;
        }

    }

    public void sendGIOPExceptionMessage(GIOPVersionException ex) {

        final ORB orb = this.orb;

        IIOPOutputStream os = (IIOPOutputStream) AccessController.doPrivileged(
                        new PrivilegedAction() {
                            @Override
                            public Object run() {
                                return new IIOPOutputStream(orb, Connection.this);
                            }
                        });

        Message msg = new MessageErrorMessage((byte) 1, orb.getMaxGIOPMinor());
        os.setMessage(msg);
        if (!useCFW)
            msg.write(os);
        // Sent one-way, so no reply is awaited and send returns null.
        send(os, true);

    }

    public void notifyErrorResponse(int requestId, Exception ex) {
        // Expects a call registered under requestId. Its waiting sender receives COMM_FAILURE with
        // COMPLETED_MAYBE.
        OutCallDesc call = (OutCallDesc) out_calls.get(requestId);

        CompletionStatus cs = CompletionStatus.COMPLETED_MAYBE;
        call.setResponse(new COMM_FAILURE("notifyErrorResponse:1821, reason=" + ex.getMessage() + ", state=" + state, 1229124358, cs));

    }

    /**
     * Compatibility wrapper for callers that hold an IIOPInputStream.
     *
     * @param is
     *            IIOPInputStream Object or subclass
     */
    public void processInput(IIOPInputStream is) {
        processInput((IIOPReader) is);
    }

    /**
     * The primary entry point for received messages. This method uses the
     * incoming message type and associated request ID to sort messages.
     * It hands replies to waiting callers, queues fragments and cancel
     * requests for the threads waiting on them, and starts processing of new
     * requests and locate requests.
     *
     * @param is
     *            received message encapsulated in IIOPInputStream object or
     *            subclass
     */
    public void processInput(IIOPReader is) {

        if (Trc.enabled()) {
            Trc.begin(Trc.FINEST, CLASS, "processInput1885");
        }

        handleFirstFragment(is);
        Message _message = (Message) is.getMessage();

        // get the message properties
        int messageType = _message.getType();

        boolean startWorker = false;
        Integer _id = _message.getRequestId();

        if (Trc.enabled()) {
            Trc.info(Trc.FINEST, "messageType=" + _message.getTypeName(), CLASS, "processInput1894");
        }

        switch (messageType) {

            // notify the caller waiting for this reply
            case 4: // LocateReply
            case 1: // Reply
                OutCallDesc call = null;

                // Handle single message replies
                call = (OutCallDesc) out_calls.get(_id);
                // A reply goes straight to a sender still waiting in getCallStream. If that sender
                // already has a response, or no sender is registered, only the reply's exception
                // status is queued on a fragment list for the ID.
                if (null != call) {
                    if (!call.isResponseSet()) {
                        call.setResponse(is);
                        break;
                    }
                }

                // Get list of reply fragments associated with this Reply Id
                LinkedList _list_of_replies = (LinkedList) fragments.get(_id);

                if (_list_of_replies != null) {

                    synchronized (_list_of_replies) {

                        if (messageType == 1) {
                            ReplyMessage _replyMessage = (ReplyMessage) _message;

                            // An exception reply puts its exception ID (a String) or its
                            // SystemException at the head of the list. getNextFragment then throws
                            // UNKNOWN or that exception before handing over any fragment.
                            switch (_replyMessage.getReplyStatus()) {
                                case 1: // USER_EXCEPTION
                                    // first thing will now be an exceptionId
                                    _list_of_replies.addFirst(_replyMessage.getExceptionId());
                                    break;
                                case 2: // SYSTEM_EXCEPTION
                                    _list_of_replies.addFirst(_replyMessage.getSystemException());
                                    break;
                            }
                        } else {
                            LocateReplyMessage locateReplyMsg = (LocateReplyMessage) _message;
                            if (locateReplyMsg.getLocateReplyStatus() == 4) // LOC_SYSTEM_EXCEPTION
                                _list_of_replies.addFirst(locateReplyMsg.getSystemException());
                        }

                        _list_of_replies.notify();
                    }

                }
                break;
            // queue a cancel marker for the thread reading the request's fragments
            case 2: // CancelRequest

                // CANCEL_REQUEST goes to the head, so the reader sees it ahead of queued
                // fragments. A cancel for an ID without a fragment list is ignored.
                LinkedList lof_LinkedList = (LinkedList) fragments.get(_id);

                if (lof_LinkedList != null) {
                    synchronized (lof_LinkedList) {
                        lof_LinkedList.addFirst(CANCEL_REQUEST);

                        lof_LinkedList.notify();
                    }
                }

                break;
            // hand a fragment to the thread waiting for it
            case 7: // Fragment

                LinkedList fragmentList = (LinkedList) fragments.get(_id);

                // Only add the fragment if there is already an entry in the fragments
                // table for this request id.
                if (fragmentList != null) {
                    synchronized (fragmentList) {
                        fragmentList.add(is);

                        // mark the end after the last fragment
                        if (_message.isFragmentToFollow() == false) {
                            // After the last fragment, END_FRAG is appended and the table entry
                            // removed. Any later fragment with this ID is then dropped as an
                            // orphan.
                            fragmentList.add(END_FRAG);
                            fragments.remove(_id); // no more to add
                        }

                        // notify that a fragment has been added
                        fragmentList.notify();
                    }

                } else {
                    if (Trc.enabled()) {
                        Trc.info(Trc.FINEST, "Ignoring orphaned fragment (reqId=", Trc.str(_id), ")", CLASS, "processInput:2008");
                    }
                }
                break;

            // A CloseConnection from the partner fails all waiting calls with COMPLETED_NO and
            // closes this connection.
            case 5: // CloseConnection
                purge_calls(Reason.CONN_REBIND);
                break;

            case 0: // Request
            case 3: // LocateRequest
                startWorker = true;

                // With the work queue, the request runs on a pool thread. Otherwise it runs on
                // this reader thread, bracketed by requestBegins and requestEnds so that isBusy
                // and cleanUp see the connection as busy meanwhile.
                if (orb.useWorkQueue())
                {
                    WorkUnitImpl wu = new WorkUnitImpl(server.getRequestHandler(), this, is);

                    orb.getThreadPool().startWorkerThread(wu);
                } else {
                    // Track current requests
                    requestBegins();

                    try {

                        doWork(server.getRequestHandler(), is);
                    } finally {

                        requestEnds();
                    }
                }
                break;
            // An unknown message type aborts the connection.
            default:
                purge_calls(Reason.CONN_ABORT); // Bad Message Type
                break;
        }

        // Destroy the reader, if no request processing was started
        if (useCFW && !startWorker) {
            // With the channel framework, the call link is destroyed here only when no request
            // processing started. For requests, requestCleanUp destroys it.
            callLink.destroy(null);
        }

        if (Trc.enabled()) {
            Trc.complete(Trc.FINEST, CLASS, "processInput2025");
        }

    }

    /**
     * If the message header indicates that fragments will follow, then this
     * method creates a fragments list, stores it in a hashtable indexed
     * by request id, and also passes it to the given stream if it is an
     * IIOPInputStream.
     *
     * @param is
     *            IIOPInputStream Object (or subclass) associate with first
     *            fragment
     */
    public void handleFirstFragment(IIOPReader is) {
        Message _message = (Message) is.getMessage();
        Integer _id = _message.getRequestId();

        // Only the first message of a fragmented sequence gets a list. Fragment messages never do,
        // and replies do only when a registered caller has no response yet, so fragments of
        // unclaimed replies are later dropped as orphans.
        if (_message.isFragmentToFollow()) {

            // Handle single message replies
            switch (_message.getType()) {
                case 4: // LocateReply
                case 1: // Reply
                    OutCallDesc call = (OutCallDesc) out_calls.get(_id);
                    if (call != null) {
                        if (call.isResponseSet()) {
                            return;
                        }
                    } else
                        return;
                    break;
                case 7: // Fragment
                    return;
            }

            // Establish list to hold fragments
            LinkedList fragmentList = new LinkedList();

            // put replaces any list still held under the same ID.
            fragments.put(_id, fragmentList);

            if (is instanceof IIOPInputStream) {
                ((IIOPInputStream) is).setFragmentsList(fragmentList);
            }

            if (Trc.enabled()) {
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST, "request Id =" + _id.toString(), CLASS, "handleFirstFragment:1828");
                }
            }
        }
    }

    /**
     * Wakes up any threads that are waiting for incoming replies so they
     * receive an exception rather than hanging, and closes the connection.
     */
    public void purge_calls() {
        purge_calls(Reason.FAILING);
    }

    /**
     * Repeated calls are harmless. A connection already in ABORT or CLOSE_RECVD only moves on to
     * CLOSED, and a CLOSED one is left as is, so waiting calls are failed only once.
     */
    private synchronized void purge_calls(Reason reason) {

        if (Trc.enabled()) {
            Trc.begin2(Trc.FINEST, reason, state, CLASS, "purge_calls:2086");
        }

        if ((state == State.ABORT) || (state == State.CLOSE_RECVD) || state == State.CLOSED) {
            if (state != State.CLOSED) {
                setState(State.CLOSED);
            }

            // if the connection was already closed, ignore this call
            if (Trc.enabled()) {
                Trc.complete(Trc.FINEST, CLASS, "purge_calls:2103");
            }
            return;
        }

        int minor;
        CompletionStatus cs;
        // CONN_REBIND comes from a received CloseConnection or from cleanUp and fails waiting
        // calls with COMPLETED_NO. Every other reason reports COMPLETED_MAYBE, with a distinct
        // minor code once a write timeout has occurred.
        if (reason == Reason.CONN_REBIND) {
            setState(State.CLOSE_RECVD);
            minor = 1229124357;
            cs = CompletionStatus.COMPLETED_NO;
        } else {
            setState(State.ABORT);
            cs = CompletionStatus.COMPLETED_MAYBE;
            if (writeTimeoutOccured) {
                minor = 1229126405;
            } else {
                minor = 1229124358;
            }
        }

        COMM_FAILURE failure = new COMM_FAILURE("purge_calls:2128 " + reason + ", " + state, minor, cs);

        // With the channel framework, out_calls and the fragment lists are not failed here.
        if (!useCFW) {
            for (Enumeration enumeration = out_calls.elements(); enumeration.hasMoreElements();) {
                try {
                    OutCallDesc call = (OutCallDesc) enumeration.nextElement();
                    if (call != null) {
                        call.setResponse(failure);
                    }
                } catch(NoSuchElementException ex) {
                    if (Trc.enabled()) {
                        Trc.info(Trc.FINEST, ex.getMessage(), CLASS, "purge_calls:2147");
                    }
                }
            }

            // Wake up all threads waiting for fragments unless their list
            // already ends with END_FRAG.
            for (Enumeration enumeration = fragments.elements(); enumeration.hasMoreElements();) {
                // Each list loses its last entry. Unless that entry was END_FRAG, the failure goes
                // to the head, so the reader in getNextFragment takes it next and throws it.
                LinkedList sublist = (LinkedList) enumeration.nextElement();
                synchronized (sublist) {
                    Object fragment = null;
                    if (!sublist.isEmpty()) {
                        fragment = sublist.removeLast();
                    }
                    if (fragment != END_FRAG) {
                        sublist.addFirst(failure);
                        sublist.notify(); // so the waiting thread can throw the exception
                    }
                }
            }
            out_calls.clear();
        }

        // The transport's ports and hosts are saved before it is removed, so getLocalPort,
        // getRemoteHost and the other getters still answer after close.
        if (transportConnection != null) {
            localPort = transportConnection.getLocalPort();
            remotePort = transportConnection.getRemotePort();
            remoteHost = transportConnection.getRemoteHost();
            localHost = transportConnection.getLocalHost();
            transportConnection.removeConnection();
        }
        setState(State.CLOSED);

        if (Trc.enabled()) {
            Trc.complete(Trc.FINEST, CLASS, "purge_calls:2196");
        }
    }

    /**
     * Sets the streams and transport connection to use and marks the
     * connection as established.
     *
     * @param inputStream
     *            stream to read messages from
     * @param outputStream
     *            stream to write messages to
     *
     */

    @Override
    public void setStreams(InputStream inputStream,
                    OutputStream outputStream,
                    TransportConnection tc) {
        if (Trc.enabled()) {
            Trc.info(Trc.FINEST, "setting streams into " + this + ",  transport conn params:" + tc.getConnectionParameterString(), CLASS, "setStreams2214");
        }
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        this.transportConnection = tc;
        // ESTABLISHED is set last, so threads released by the state change find the streams and
        // transport already set.
        setState(State.ESTABLISHED);
    }

    /**
     * Initializes the connection for use with the channel framework, using
     * the read and write interfaces of the given GIOP connection context.
     *
     * @param tc
     * @param giopConnCtx
     */
    public void setContext(TransportConnection tc, GIOPConnectionContext giopConnCtx) {
        useCFW = true;
        this.giopConnCtx = giopConnCtx;

        inputContext = (MessageReader) giopConnCtx.getReadInterface();
        outputContext = (MessageWriter) giopConnCtx.getWriteInterface();
        setStreams(inputContext, outputContext, tc);
        return;
    }

    /**
     * Takes the partner version and code sets from the connection profile,
     * then initializes the connection with the given context.
     *
     * @param tc
     * @param giopConnCtx
     * @param giopConnProf
     */
    public void setContext(TransportConnection tc, GIOPConnectionContext giopConnCtx,
                    GIOPConnectionProfile giopConnProf) {

        // The partner version and code sets come from the profile before the connection is marked
        // established.
        setPartnerVersion(PartnerVersionUtil.unpackMajor(giopConnProf.getPartnerVersion()),
                          PartnerVersionUtil.unpackMinor(giopConnProf.getPartnerVersion()),
                          giopConnProf.getPartnerExtended());

        com.ibm.CORBA.iiop.CodeSetComponentInfo codesets = giopConnProf.getCodeSetComponentInfo();
        if (codesets != null)
            setCodeSets(codesets);

        setContext(tc, giopConnCtx);
    }

    private CallLink callLink;
    private GIOPClientLink giopClientLink;
    private boolean useCFW = false;
    private GIOPConnectionContext giopConnCtx;

    /**
     * Initializes the connection with a CallLink, taking the code sets,
     * partner version and stream format version from the context's
     * connection info.
     *
     * @param callLink
     * @param tc
     * @param giopConnCtx
     */
    public void setContext(CallLink callLink,
                    TransportConnection tc, GIOPConnectionContext giopConnCtx) {

        this.callLink = callLink;
        // Code sets, partner version and stream format version are taken before setContext marks
        // the connection established.
        this.setGIOPConnectionInfo(giopConnCtx.getGIOPConnectionInfo());
        setContext(tc, giopConnCtx);
        return;
    }

    private void setGIOPConnectionInfo(GIOPConnectionInfo ci) {
        this.setCodeSets(ci.getCharCodeSet(), ci.getWCharCodeSet());
        this.setPartnerVersion(ci.getPartnerMajor(), ci.getPartnerMinor(), ci.getPartnerExtended());
        this.setStreamFormatVersion(ci.getStreamFormatVersion());
    }

    public com.ibm.CORBA.iiop.CodeSetComponentInfo getCodeSetComponentInfo() {
        return orb.getCodeSetComponentInfo();
    }

    @Override
    public void abortConnection() {
        setState(State.ABORT);
        return;
    }

    /**
     * Sends a request and waits for the reply.
     */
    public IIOPReader invoke(IIOPOutputStream os) throws SystemException {
        return send(os, false);
    }

    private void write(IIOPOutputStream os, boolean response_expected) throws IOException {

        if (transportConnection != null) {
            transportConnection.preWrite(response_expected);
        }

        if (useCFW) {
            os.writeTo(callLink, giopConnCtx);
        } else {
            os.writeTo(outputStream);
            outputStream.flush();
        }
    }

    // Cleared once the connection has been used; a new connection counts as busy.
    private boolean newConnection = true;
    public volatile boolean inWriteBlock = false;
    public volatile boolean stuckInWriteBlock = false;
    public volatile boolean writeTimeoutOccured = false;
    /**
     * Sends a message. Unless the message is one-way, waits for and returns
     * the reply.
     */
    public IIOPReader send(IIOPOutputStream os, boolean oneWay) {
        OutCallDesc call = null;
        // Clearing newConnection lets isBusy report the connection idle once it has carried
        // traffic.
        newConnection = false ;
        Message _message = (Message) os.getMessage();

        Integer _reqID = _message.getRequestId();
        int reqID = (_reqID).intValue();

        int messageType = _message.getType();

        IIOPReader is = null;

        if (Trc.enabled()) {
            Trc.begin1(Trc.FINEST, "reqID=" + reqID + " type=" + _message.getTypeName(), CLASS, "send:2355");
        }

        // Fragments reuse the OutCallDesc registered by the first part of the request, so its
        // reply reaches the thread waiting on that descriptor. Any other message registers a new
        // descriptor, replacing one left under the same ID.
        if (messageType == 7) { // Fragment
            // always reuse for fragments
            call = (OutCallDesc) out_calls.get(_reqID);
        } else {
            call = new OutCallDesc();
            out_calls.put(_reqID, call);
        }

        try {
            try {
                checkEstablished();
                write(os, !oneWay);
                os.lastFragSent();

            } catch(Exception e) {
                // A write timeout results in a NO_RESPONSE with a COMMUNICATION_FAILURE minor code.
                if (e instanceof IIOPOutputStream.SocketWriteTimeOutException) {
                    SystemException ex = new NO_RESPONSE(e.getMessage(), 1229126405, CompletionStatus.COMPLETED_NO);
                    ex.initCause(e.getCause());
                    throw ex;
                } else if (((e instanceof SocketException) || (e instanceof TRANSIENT)) && writeTimeoutOccured) {
                    // A socket or TRANSIENT error is reported as a write-timeout failure only once
                    // writeTimeoutOccured is set. Neither write-timeout case purges the
                    // connection.
                    SystemException ex = new COMM_FAILURE("Error sending to remote host = " + getRemoteHost() + " port = " + getRemotePort(), 1229126405, CompletionStatus.COMPLETED_NO);
                    ex.initCause((Throwable) e);
                    throw ex;
                } else {
                    // Any other write failure fails the whole connection. The state goes to
                    // FAILING first, then purge_calls moves it to ABORT, wakes every waiting
                    // caller with COMM_FAILURE and removes the transport.
                    setState(State.FAILING);
                    purge_calls(Reason.CONN_ABORT);
                    SystemException ex = new COMM_FAILURE(e.toString(), 1229124368, CompletionStatus.COMPLETED_NO);
                    ex.initCause((Throwable) e);
                    throw ex;
                }
            }

            // Return the connection to the free list once no thread uses it.
            if (connectionMultiplicity > 1 && usage.decrementAndGet() == 0) {
                // With multiplicity above 1, the last user to finish clears taken and returns the
                // connection to its free list. usage is read again after the add because another
                // thread may start using it in between; if so, the entry is withdrawn.
                taken.set(false);
                if (usage.get() == 0) {
                    freeList.add(this);
                    if (usage.get() != 0) {
                        freeList.remove(this);
                    }
                }
            }

            // A one-way request expects no reply
            if (oneWay) {
                if (Trc.enabled()) {
                    Trc.complete(Trc.FINEST, "reqID=" + reqID + ":one-way", CLASS, "send:2415");
                }
                return null;
            }

            if (transportConnection != null) {
                transportConnection.preReply();
            }

            is = getCallStream(call, _message, reqID);

        } finally {
            // The descriptor is removed on every exit, including one-way sends and failures, so
            // isBusy and cleanUp see only calls still in flight.
            out_calls.remove(_reqID);
        }
        if (false == useCFW) {

            Message msg = (Message) is.getMessage();

            // Without the channel framework, a reply with fragments to follow has only its header
            // parsed at this point. The rest of the message is read here, on the calling thread.
            if (msg.isFragmentToFollow()) { // read the next msg header
                msg.read((EncoderInputStream) is);
                if (is.isFirstFragment())
                    is.logCommTrace();

            }
        }

        if (Trc.enabled()) {
            Trc.complete(Trc.FINEST, "reqID=" + reqID + " type=" + _message.getTypeName(), CLASS, "send:2446");
        }
        return is;

    }

    /*
     * Waits for the response of a sent message, observing the request or
     * locate timeout.
     */
    private IIOPReader getCallStream(OutCallDesc call, Message msg, int reqID) {
        // A timeout of 0 means no limit: delta stays 0 and endTime is never checked. For example,
        // a 30000 ms timeout begun at time T gives up once the clock passes T + 30000.
        int timeout = (msg instanceof LocateRequestMessage) ? locateTimeout : requestTimeout;
        boolean finiteTimeout = (0 != timeout);
        long delay = 0;
        long endTime = 0;

        if (finiteTimeout) {
            long curTime = System.currentTimeMillis();
            delay = timeout;
            endTime = curTime + timeout;
        }
        long delta = delay;
        Object _response;

        while (null == (_response = call.getResponse())) {
            try {
                call.waitForResponse(delta);
            } catch(InterruptedException ex) {

                // When user interrupts are allowed, the interrupt becomes the response, so the
                // next loop test ends the wait. Otherwise the interrupt is traced and waiting
                // resumes with the remaining time.
                if (allowUserInterrupt) {
                    call.setResponse(new NO_RESPONSE("Request " + reqID + " interrupted by user",
                                    1229126403,
                                    CompletionStatus.COMPLETED_MAYBE));
                    continue;
                }
                if (Trc.enabled()) {
                    Trc.warn(ex, CLASS, "getCallStream:2484");
                }

            }
            if (finiteTimeout) {
                delta = endTime - System.currentTimeMillis();
                // Setting the timeout as the response is what ends the loop.
                if (delta <= 0) {
                    call.setResponse(new NO_RESPONSE("Request " + reqID + " timed out",
                                    1229126401,
                                    CompletionStatus.COMPLETED_MAYBE));
                }
            }

        }

        // Failures set by purge_calls, notifyErrorResponse, an interrupt or the timeout arrive as
        // SystemException responses and are thrown. With the channel framework, the request is
        // first finished on the GIOP context.
        if (_response instanceof SystemException) {
            if (useCFW) {
                giopConnCtx.finishRequest(reqID);
            }
            Trc.ffdc((SystemException) _response, CLASS, "getCallStream:2508");
            throw ((SystemException) _response);
        }

        return (IIOPReader) _response;
    }

    /**
     * Sends a fragment.
     *
     * @param os
     *            outgoing fragment encapsulated as IIOP output stream
     * @param reqID
     *            request ID of the message
     * @param packageType
     *            GIOP message type
     * @param useExistingCall
     *            true to reuse the call descriptor of the stream, false to
     *            register a new one
     */
    public void sendFragment(IIOPOutputStream os, int reqID, int packageType, boolean useExistingCall) throws Exception {
        Integer _reqID = (reqID);
        newConnection = false ;
        try {
            checkEstablished();

            synchronized (this) {
                switch (packageType) {
                    case 0: // Request
                    case 3: { // LocateRequest
                        OutCallDesc call;
                        if (useExistingCall) {
                            call = os.getCall();
                        } else {
                            call = new OutCallDesc();
                            out_calls.put(_reqID, call);
                            os.setCall(call);
                        }

                        // A response already set on the call, such as a failure from purge_calls,
                        // stops further fragments before they are written.
                        SystemException ex = call.getResponseException();
                        if (ex != null) {
                            Trc.ffdc(ex, CLASS, "sendFragment:2254");
                            throw ex;
                        }
                        break;
                    }
                    case 2: // CancelRequest
                        // Cancelling drops the descriptor, so no reply is awaited for this ID.
                        out_calls.remove(_reqID);
                        break;
                    default:
                        break;
                }
            }

            write(os, NO_RESPONSE_EXPECTED);

        } catch(Exception e) {
            Trc.warn(e, CLASS, "sendFragment:2567");
            // Any failure drops the descriptor. Unlike send, this does not purge the connection,
            // and exceptions other than socket, TRANSIENT or write-timeout ones are rethrown
            // unchanged.
            out_calls.remove(_reqID);

            // A write timeout results in a NO_RESPONSE with a COMMUNICATION_FAILURE minor code.
            if (e instanceof IIOPOutputStream.SocketWriteTimeOutException) {
                    SystemException ex = new NO_RESPONSE(e.getMessage(), 1229126405, CompletionStatus.COMPLETED_NO);
                    ex.initCause(e.getCause());
                    throw ex;
            } else if ((e instanceof SocketException) || (e instanceof TRANSIENT)) {
            	if (writeTimeoutOccured) {
            		SystemException ex = new COMM_FAILURE("Error sending fragment to remote host = " + getRemoteHost() + " port = " + getRemotePort()
                        ,1229126405,
                        CompletionStatus.COMPLETED_NO
                );
            		ex.initCause((Throwable) e);
            		throw ex;

            	} else {
            		SystemException ex = new COMM_FAILURE("Error sending fragment to remote host = " + getRemoteHost() + " port = " + getRemotePort()
                            ,1229124368,
                            CompletionStatus.COMPLETED_NO
                    );
                    ex.initCause((Throwable) e);
                    throw ex;

            	}
            }

            throw e;

        }
    }

    /**
     * Sends a reply. Errors are traced, not thrown.
     */
    public void sendReply(IIOPOutputStream os) {
        if (Trc.enabled()) {
            Trc.begin(Trc.FINEST, CLASS, "sendReply:2615");
        }
        try {
            checkEstablished();
            try {
                write(os, NO_RESPONSE_EXPECTED);
            } catch(Exception e) {
                Trc.ffdc(e, CLASS, "sendReply2621");
                // A write timeout results in a COMM_FAILURE with a COMMUNICATION_FAILURE minor code.
                if ((e instanceof IIOPOutputStream.SocketWriteTimeOutException) || (writeTimeoutOccured)) {
                		SystemException ex = new COMM_FAILURE("Error sending reply to remote host = " + getRemoteHost() + " port = " + getRemotePort(), 1229126405, CompletionStatus.COMPLETED_YES);
                		ex.initCause((Throwable) e);
                		throw ex;
                }
                throw e;
            }

            // The reply phase advances only for partners that cache contexts, and only after a
            // reply that carried the initial contexts has been written.
            if (os instanceof ServerResponseImpl && PartnerVersionUtil.requestContextsAreCached(partnerMajor, partnerMinor, partnerExtended)) {

                if (((ServerResponseImpl) os).replyHasInitialContexts()) {
                    setPostInitialReplyContexts();
                }
            }
        } catch(Exception ex) {
            Trc.warn(ex, CLASS, "sendReply:2647");
            return;
        }

        if (Trc.enabled()) {
            Trc.complete(Trc.FINEST, CLASS, "sendReply:2651");
        }
    }

    /**
     * Waits for the next fragment, observing the fragment timeout.
     */
    public IIOPInputStream getNextFragment(int reqId, LinkedList sublist) {

        // A fragment timeout of 0 leaves delta at 0, and sublist.wait(0) waits without limit. For
        // example, with 5000 ms the wait fails once 5000 ms have passed since this call began,
        // however many wakeups occur.
        int timeout = fragTimeout;
        boolean finiteTimeout = finiteFragTimeout;
        long delay = timeout;
        long endTime = System.currentTimeMillis() + timeout;

        long delta = delay;

        Object obj;

        Integer _id = reqId;
        if (sublist != null) {
            // Thread.interrupted is evaluated first and clears the interrupt flag whether or not
            // user interrupts are allowed.
            if (Thread.interrupted() && allowUserInterrupt) {
                fragments.remove(_id);
                throw new NO_RESPONSE("Request " + reqId + " interrupted by user",
                                1229126403,
                                CompletionStatus.COMPLETED_MAYBE);
            }

            synchronized (sublist) {

                delta = timeout;

                while (sublist.isEmpty()) {
                    try {
                        sublist.wait(delta);
                    } catch(InterruptedException ex) {
                        if (allowUserInterrupt) {
                            fragments.remove(_id);
                            throw new NO_RESPONSE("Request " + reqId + " interrupted by user",
                                            1229126403,
                                            CompletionStatus.COMPLETED_MAYBE);
                        }
                        if (Trc.enabled()) {
                            Trc.warn(ex, CLASS, "getNextFragment:2341");
                        }
                    }

                    if (finiteTimeout) {
                        delta = endTime - System.currentTimeMillis();
                        if (delta <= 0L) {
                            fragments.remove(_id);
                            throw new NO_RESPONSE("Request " + reqId + ":fragment timed out",
                                            1229126402,
                                            CompletionStatus.COMPLETED_MAYBE);
                        }
                    }
                }

                // Every exit other than returning a fragment removes the request's entry, so later
                // fragments for it are dropped.
                obj = sublist.removeFirst();

                if (obj == CANCEL_REQUEST) {
                    fragments.remove(_id);
                    throw new CancelRequestException();
                }

                if (obj instanceof SystemException) {
                    fragments.remove(_id);
                    throw (SystemException) obj;
                }

                if ((obj instanceof String)) {
                    fragments.remove(_id);
                    throw new UNKNOWN((String) obj,
                                    1229127326,
                                    CompletionStatus.COMPLETED_MAYBE);
                }

                // END_FRAG at the head means every fragment was consumed and the reader asked for
                // more.
                if (obj == END_FRAG) {
                    fragments.remove(_id);
                    throw new MARSHAL("Request " + reqId + ":read beyond end of data. No fragments available.",
                                    1229125825,
                                    CompletionStatus.COMPLETED_NO);
                }
            }

        } else {
            // No fragment list was established for reqId, so there is nothing further to read.
            throw new MARSHAL("Request " + reqId + ":read beyond end of data. No fragments available.",
                            1229125825,
                            CompletionStatus.COMPLETED_MAYBE);
        }

        return (IIOPInputStream) obj;
    }

    @Override
    public String getImplementation(String repositoryID) {
        INTERNAL excep = new INTERNAL(CLASS + "." + "getImplementation" + " no longer in use", 1229125056, CompletionStatus.COMPLETED_MAYBE);
        Trc.ffdc(excep, CLASS, "getImplementation2758");
        throw excep;
    }

    @Override
    public FullValueDescription getFVD(String repositoryID) {
    	INTERNAL excep = new INTERNAL(CLASS+"."+"getFVD"+" no longer in use", 1229125057, CompletionStatus.COMPLETED_MAYBE );
    	Trc.ffdc(excep, CLASS,"getFVD2769");
    	throw excep;
    }

    @Override
    public String[] getBases(String repositoryID) {

    	INTERNAL excep = new INTERNAL(CLASS+"."+"getBases"+" no longer in use", 1229125058, CompletionStatus.COMPLETED_MAYBE ) ;
    	Trc.ffdc(excep, CLASS,"getBases2779");
    	throw excep;
    }

    /**
     * Sends a GIOP CloseConnection message.
     */
    private void sendCloseConnection() {

        Message closeMessage = new Message(this.GIOPMajor, this.GIOPMinor);
        closeMessage.setType(5); // CloseConnection

        // Creating an output stream for sending the CloseConn message
        IIOPOutputStream os = (IIOPOutputStream) orb.newOutputStream(this, GIOPMajor, GIOPMinor);

        if (!useCFW)
            closeMessage.write(os);
        os.setMessage(closeMessage);

        try {
            write(os, false);
        } catch(IOException ignore) {
            Trc.ffdc(ignore, CLASS, "sendCloseConnection2804");
        }
    }

    /**
     * Returns true if the connection is reading input, has a client or a
     * server side request pending, or has not been used yet.
     */
    @Override
    public boolean isBusy() {
        // With the channel framework, the GIOP connection decides. Otherwise the connection is
        // busy while reading, while serving requests, while calls await replies, and until its
        // first use.
        if (useCFW) {
            if (((GIOPConnection)giopConnCtx).isBusy()) {
                return true;
            }
            return false;
        }
        return (isProcessingInput() || (requestCount > 0) || (out_calls.size() > 0) || newConnection);
    }

    /**
     * Closes the connection if it is not busy; otherwise throws an
     * Exception.
     */
    @Override
    public synchronized void cleanUp() throws Exception {

        if (Trc.enabled()) {
            Trc.info(Trc.FINEST, "cleaning up " + this, CLASS, "cleanUp2849");
        }

        // Unlike isBusy, this check lets a connection that was never used be cleaned up.
        if (isProcessingInput() || (requestCount > 0) || (out_calls.size() > 0)) {
            throw new Exception("Connection is busy");
        }

        try {

            // Only the server side announces the close with CloseConnection. purge_calls then runs
            // with CONN_REBIND even if sending failed.
            if (isServer) {
                sendCloseConnection();
                setState(State.CLOSE_SENT);
            }

        } catch(Exception ex) {
            Trc.ffdc(ex, CLASS, "cleanUp2863");
        } finally {
            purge_calls(Reason.CONN_REBIND);
        }

        // getCodeBaseRef may have attached this connection to the code base IOR's profile for
        // callbacks. It is detached here so the profile doesn't refer to a closed connection.
        if (codeBaseServerIOR != null && codeBaseServerIOR.getProfile() instanceof com.ibm.rmi.Profile) {
            ((com.ibm.rmi.Profile) codeBaseServerIOR.getProfile()).setConnection(null);
        }

        codeBaseServerIOR = null;
        requestContexts = null;
        replyContexts = null;
        connectionContexts = null;
    }

    public synchronized void requestBegins() {

        if (Trc.enabled()) {
            Trc.info(Trc.FINEST, CLASS, "requestBegins:2894");
        }

        // Track current requests
        if (pmiServer != null) {
            pmiServer.newRequest();
        }
        // Paired with requestEnds. A requestCount above 0 makes isBusy true and makes cleanUp
        // refuse.
        requestCount++;
    }

    public synchronized void requestEnds() {

        if (Trc.enabled()) {
            Trc.info(Trc.FINEST, CLASS, "requestEnds:2911");
        }

        // Track current requests
        if (pmiServer != null) {
            pmiServer.requestCompleted();
        }
        requestCount--;
    }

    /**
     * Processes a request whose processing was delayed, then cleans up
     * after it.
     */
    public void doDelayedRequestWork(RequestHandler handler, IIOPReader IIO) {
        if (Trc.enabled()) {
            Trc.begin1(Trc.FINEST, this, CLASS, "doDelayedWork:2926");
        }

        IIOPOutputStream _reply = null;

        Message _message;

        _message = (Message) IIO.getMessage();

        _reply = doRequestWork(handler, (ServerRequestReader) IIO, (RequestMessage) _message);

        requestCleanUp(IIO, _reply);

        if (Trc.enabled()) {
            Trc.complete(Trc.FINEST, CLASS, "doDelayedWork:2933");
        }
    }

    public boolean isClosed() {
        waitForStateChange(State.OPENING);
        return state != State.ESTABLISHED;
    }

    /**
     * Processes a received request or locate request. Requests received
     * after the connection has been closed are abandoned. Cleans up after
     * the request unless its processing has been delayed.
     */
    public void doWork(RequestHandler handler, final IIOPReader IIO) {

        boolean doesCleanup = true;

        if (Trc.enabled()) {
            Trc.begin1(Trc.FINEST, this, CLASS, "doWork:2953");
        }

        // Grab the request ID now, just in case the request ID of the message
        // object changes later on, like between fragments
        Integer reqid = IIO.getMessage().getRequestId();
        ServerRequestReader SRR = null;
        IIOPOutputStream _reply = null;

        Message _temp = (Message) IIO.getMessage();

        // Without the channel framework, a fragmented request is read to its end here, on the
        // worker thread. A cancel arriving meanwhile ends processing, and cleanup still runs in
        // finally.
        try {
            // Complete the reading if it hasn't already been done
            if ((useCFW)) {
                // do nothing
            } else {
                if (_temp.getType() == 7 || _temp.isFragmentToFollow()) {
                    try {
                        _temp.read((EncoderInputStream) IIO);
                        if (IIO.isFirstFragment()) {
                            IIO.logCommTrace();
                        }
                    } catch(CancelRequestException ex) {
                        if (Trc.enabled()) {
                            Trc.complete(Trc.FINEST, "REQUEST CANCELLED for Request Id : " + reqid, CLASS, "doWork:2969");
                        }
                        return;
                    }
                }
            }
            newConnection = false ;

            if (Trc.enabled()) {
                Trc.info(Trc.FINE, "msgType=", Trc.str(_temp.getType()), CLASS, "doWork:2986");
            }

            switch (_temp.getType()) {
                case 0: // Request
                    // isClosed waits while the connection is OPENING. On a closed connection,
                    // two-way requests are dropped and one-way ones are still dispatched.
                    SRR = (ServerRequestReader) IIO;

                    // Check if the connection has been closed
                    if (isClosed()) {
                        // The connection was closed, throw this request away (two way only).
                        if (!SRR.isOneWay()) {
                            if (Trc.enabled()) {
                                Trc.complete(Trc.FINEST, "Abandon respondTo for Request Id : " + reqid + " - connection is closed", CLASS, "doWork:2996");
                            }
                            return;
                        }
                    }

                    SRR.runInterceptors();

                    // A request that needs another addressing mode is answered with the
                    // connection's disposition and is not dispatched.
                    if (((RequestMessage) _temp).needsReAddressing()) {
                        _reply = (IIOPOutputStream) SRR.createNeedsAddressingMode(addressingDisposition);
                        sendReply(_reply);
                        return;
                    }
                    // The request is a normal request
                    _reply = doRequestWork(handler, SRR, (RequestMessage) _temp);

                    // Delayed requests are cleaned up by doDelayedRequestWork once their task
                    // completes.
                    if (SRR.needsDelayedProcessing()) {
                        doesCleanup = false; //clean up will be done after task completion at the delayed request work.
                        return;
                    }
                    break;

                case 2: // CancelRequest
                    if (Trc.enabled()) {
                        Trc.complete(Trc.FINEST, "Received GIOPCancelRequest", CLASS, "doWork:3038");
                    }
                    return;

                case 3: // LocateRequest
                    if (isClosed()) {
                        if (Trc.enabled()) {
                            Trc.complete(Trc.FINEST, "Abandon respondTo for Request Id : " + reqid + " - connection is closed", CLASS, "doWork:3026");
                        }
                    } else {
                        _reply = doLocateRequestWork(handler, IIO, (LocateRequestMessage) _temp);
                    }
                    return;

                default:
                    if (Trc.enabled()) {
                        Trc.complete(Trc.FINEST, "Unexpected Message type: ", Trc.str(_temp.getType()), CLASS, "doWork:3047");
                    }
                    return;

            }
        } finally {

            // A delayed request is cleaned up after its delayed processing.
            if (IIO instanceof ServerRequestReader && ((ServerRequestReader) IIO).needsDelayedProcessing()) {
                doesCleanup = false;
            }

            // Every return above, including abandoned and cancelled requests, reaches this
            // cleanup.
            if (doesCleanup) {
                requestCleanUp(IIO, _reply);
            }
        }
    }

    /**
     * Clean up after request. Called after writing reply or when recovering from
     * error. The reply may be null.
     */
    private void requestCleanUp(IIOPReader IIO, IIOPOutputStream reply) {

        Integer _id = IIO.getMessage().getRequestId();

        // Removing the entry makes any later fragments for this request orphans.
        if (fragments.containsKey(_id)) {

            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, "Cleaning up fragments for request ID: ", Trc.str(_id), CLASS, "requestCleanUp:3068");
            }
            fragments.remove(_id);
        }

        if (reply != null) {
            reply.releaseBuffer(); //as the stream is released, release the buffer too.
            reply.close();
        }

        if (useCFW) {
            callLink.destroy(null);
        }
        // With the work queue, the reader is closed here, and an IOException from closing is only
        // traced.
        if (orb.useWorkQueue()) {
            try {
                IIO.close();
            } catch(IOException ex) {
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST, ex, CLASS, "requestCleanUp:3088");
                }
            }
        }
    }

    private IIOPOutputStream doRequestWork(RequestHandler handler,
                    ServerRequestReader sreader,
                    RequestMessage msg) {

        IIOPOutputStream os = null;

        try {
            // Before dispatch, a location-service plugin may redirect the request. A direct IOR
            // from it goes back as a LOCATION_FORWARD reply and the handler is not called. The
            // LSDPlugin_02 variant takes the key object; the other takes its bytes.
            if (!sreader.hasException()) {
                // lsd(s) enabled ? then send redirection message
                if (lsdPlugin != null) {
                    IOR ior = null;
                    if (lsdPlugin instanceof LSDPlugin_02) {
                        ior = ((LSDPlugin_02) lsdPlugin).getDirectIOR(msg.getObjectKeyObject(), transportConnection.getRemoteHost(), transportConnection.getRemotePort());
                    } else {
                        ior = lsdPlugin.getDirectIOR(msg.getObjectKeyObject().getBytes(), transportConnection.getRemoteHost(), transportConnection.getRemotePort());
                    }
                    if (ior != null) {
                        final IOR ior_final = ior;
                        final ReplyMessage reply = new ReplyMessage(null, msg.getRequestId(),
                                        3, // LOCATION_FORWARD
                                        msg.getGIOPMajor(),
                                        msg.getGIOPMinor());
                        final ServerRequestReader ssreader = sreader;

                        os = (IIOPOutputStream) AccessController.doPrivileged(
                                        new PrivilegedAction() {
                                            @Override
                                            public Object run() {
                                                return new ServerResponseImpl(ssreader, reply, ior_final, true);
                                            }
                                        });

                        sendReply(os);
                        return os;
                    }
                }
            }
            if (Trc.enabled()) {
                Trc.info(Trc.FINE, "Dispatching request to request handler", " - i.e. the ORB", CLASS, "doRequestWork:3144");
            }
            // Pass the request along for further execution
            try {
                os = (IIOPOutputStream) handler.process(sreader);
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST, "Request handler returned ", os, CLASS, "doRequestWork:3149");
                }

            } catch(Throwable th) {
                Trc.warn("Request handler threw ", th, CLASS, "doRequestWork:3152");
                // Rethrown to the handlers below, where CancelRequestException, SystemException,
                // ThreadDeath and any other Throwable each get their own treatment.
                throw th;
            }

            // If the request was one way, skip the sendResponse...
            if (sreader.isOneWay()) {
                if (Trc.enabled()) {
                    Trc.complete(Trc.FINEST, "Request is one-way", CLASS, "doRequestWork:3159");
                }
                return os;
            }

            // If this request needs delayed processing, skip the sendResponse
            if (sreader.needsDelayedProcessing()) {
                if (Trc.enabled()) {
                    Trc.complete(Trc.FINEST, "This request has been delayed until task completion", CLASS, "doRequestWork:3164");
                }
                return os;
            }
        } catch(CancelRequestException ex) {
            // Create a dummy reply message for this exception
            final ServerRequestReader ssreader = sreader;

            (ssreader).createDummyExceptionResponse(new TRANSIENT("Request Cancelled",
                            1330446339,
                            CompletionStatus.COMPLETED_NO));

            // A cancelled request gets a dummy exception response, but no reply is sent.
            if (Trc.enabled()) {
                Trc.complete(Trc.FINEST, "REQUEST CANCELLED", CLASS, "doRequestWork:3176");
            }

            return os;
        } catch(SystemException sex) {
            Trc.warn(sex, CLASS, "doRequestWork:3181");
            try {
                // A SystemException is marshalled back to the client. If building that response
                // fails, nothing is sent.
                os = (IIOPOutputStream) sreader.createSystemExceptionResponse(sex);
            } catch(Exception ex) {
                Trc.warn(sex, CLASS, "doRequestWork:3186");
                return os;
            }

        } catch(ThreadDeath death) {
            if (Trc.enabled()) {
                Trc.warn(death.toString(), death, CLASS, "doRequestWork3196");
            }
            try {
                // ThreadDeath aborts the whole connection before it propagates.
                purge_calls(Reason.CONN_ABORT);
            } catch(Throwable ex) {
            } // Just in case...
            throw death;

        } catch(Throwable th) {
            Trc.warn("Caught an unknown Throwable, ", "marshal SystemException to client", th, CLASS, "doRequestWork:3210");

            // Any other Throwable reaches the client as UNKNOWN with COMPLETED_NO.
            SystemException sysex = new UNKNOWN(th.toString(), 1229127299, CompletionStatus.COMPLETED_NO);
            sysex.initCause(th);

            try {
                os = (IIOPOutputStream) sreader.createSystemExceptionResponse(sysex);
            } catch(Exception ex2) {
                Trc.warn(th, CLASS, "doRequestWork:3223");
                return os;
            }
        }

        sendReply(os);

        return os;

    }

    private IIOPOutputStream doLocateRequestWork(RequestHandler handler,
                    final IIOPReader reader,
                    final LocateRequestMessage m) {

        Message msg = null;
        int reqID = m.getRequestId();
        SystemException sysEx = null;
        IOR ior = null;

        if (m.needsReAddressing()) {
            msg = new LocateReplyMessage(reqID,
                            5, // LOC_NEEDS_ADDRESSING_MODE
                            m.getGIOPMajor(), m.getGIOPMinor());
        } else {
            try {
                // The location-service plugin is asked first, and the handler only when the plugin
                // returns no IOR. No IOR at all means OBJECT_HERE.
                if (lsdPlugin != null) {
                    if (lsdPlugin instanceof LSDPlugin_02) {
                        ior = ((LSDPlugin_02) lsdPlugin).getDirectIOR(m.getObjectKeyObject(),
                                        transportConnection.getRemoteHost(),
                                        transportConnection.getRemotePort());

                    } else {
                        ior = lsdPlugin.getDirectIOR(m.getObjectKeyObject().getBytes(),
                                        transportConnection.getRemoteHost(),
                                        transportConnection.getRemotePort());
                    }
                }
                if (ior == null) {
                    ior = handler.locate(m.getObjectKeyObject());
                }
                if (ior == null) {
                    msg = new LocateReplyMessage(reqID,
                                    1, // OBJECT_HERE
                                    m.getGIOPMajor(), m.getGIOPMinor());
                } else {
                    msg = new LocateReplyMessage(reqID,
                                    2, // OBJECT_FORWARD
                                    m.getGIOPMajor(), m.getGIOPMinor());
                }
            } catch(Exception e) {

                Trc.ffdc(e, CLASS, "doLocateRequestWork3294");
                // LOC_SYSTEM_EXCEPTION exists only from GIOP 1.2 on, so older versions, and
                // failures that are not system exceptions, get UNKNOWN_OBJECT.
                if (!(e instanceof SystemException) || m.preGIOP12()) {
                    msg = new LocateReplyMessage(reqID,
                                    0, // UNKNOWN_OBJECT
                                    m.getGIOPMajor(), m.getGIOPMinor());
                } else {
                    msg = new LocateReplyMessage(reqID,
                                    4, // LOC_SYSTEM_EXCEPTION
                                    m.getGIOPMajor(), m.getGIOPMinor());
                    sysEx = (SystemException) e;
                }
            }
        }

        // write the locate reply message
        final IIOPOutputStream os = (IIOPOutputStream) AccessController.doPrivileged(new PrivilegedAction() {

                        @Override
                        public Object run() {
                            return new IIOPOutputStream(reader.getConnection().getORB(),
                                            reader.getConnection(), m.getGIOPMajor(),
                                            m.getGIOPMinor());
                        }

                    });

        if (!useCFW) {
            msg.write(os);
        }
        os.setMessage(msg);

        // The body matches the status chosen above: the system exception, the addressing
        // disposition, or the forward IOR. The previous stream mode is restored afterwards.
        byte mode = os.getMode();
        os.setMode((byte) 1);
        if (sysEx != null) {
            Utility.writeSystemException(sysEx, os);
        } else if (m.needsReAddressing()) {
            os.write_short(addressingDisposition);
        } else if (ior != null)
            ior.write(os);

        os.setMode(mode);
        sendReply(os);
        return os;
    }

    /**
     * Reads one message from the connection and processes it.
     */
    @Override
    public void doReaderWorkOnce() throws Exception {
        try {
            IIOPInputStream is = null;
            try {
                is = createInputStream();
            } catch(IOException ex) {
                // An IOException while reading aborts the connection, and the method then returns
                // normally. EOF is not recorded as FFDC.
                if ((!(ex instanceof EOFException)) && (Trc.enabled())) {
                    Trc.ffdc(ex, CLASS, "doReaderWorkOnce3373");
                }
                purge_calls(Reason.CONN_ABORT); // IOException
            }

            if (is != null) {
                processInput(is);
            }

        } catch(ThreadDeath death) {
            // ThreadDeath passes through untouched. Other Errors and Exceptions abort the
            // connection and are rethrown.
            throw death;
        } catch(Error error) {
            if (Trc.enabled()) {
                Trc.warn(error.toString(), error, CLASS, "doReaderWorkOnce3386");
            }
            try {
                purge_calls(Reason.CONN_ABORT);
            } catch(Throwable ex) {
            } // just in case
            throw error;
        } catch(Exception ex) {
            Trc.ffdc(ex, CLASS, "doReaderWorkOnce3399");
            try {
                purge_calls(Reason.CONN_ABORT);
            } catch(Throwable error) {
            } // just in case
            throw ex;
        }
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(getClass().getName());
        sb.append('@');
        sb.append(Integer.toHexString(this.hashCode()));
        sb.append(": timeStamp=").append(timeStamp);
        sb.append(", isServer=").append(isServer);
        sb.append(", ").append(state);
        sb.append(", transportConnection: ").append(transportConnection);
        return sb.toString();
    }

    public void checkEstablished() {
        waitForStateChange(State.OPENING);
        if (state != State.ESTABLISHED) {
        	if (writeTimeoutOccured) {
        		throw new TRANSIENT("Connection state: " + state + " remote host =" + getRemoteHost() + " port = " + getRemotePort(), 1229126405, CompletionStatus.COMPLETED_NO);
        	} else {
        		throw new TRANSIENT("Connection state: " + state + " remote host =" + getRemoteHost() + " port = " + getRemotePort(), 1229124359, CompletionStatus.COMPLETED_NO);
        	}
        }
    }

    public TransportConnection getTransportConnection() {
        checkEstablished();
        return transportConnection;
    }

    @Override
    public String getConnectionParameterString() {
        checkEstablished();
        if (transportConnection != null) {
            return transportConnection.getConnectionParameterString();
        } else {
            return "";
        }
    }

    /**
     * Return a value defined by a specific TransportConnection implementation.
     */
    public Object getConnectionData() {
        checkEstablished();
        if (transportConnection != null) {
            return transportConnection.getConnectionData();
        } else {
            return null;
        }
    }

    // The remove token is handed out only once.
    private AtomicBoolean tokenAddedInRemovelList = new AtomicBoolean(false);

    @Override
    public Object getRemoveToken() {
        // Only the first caller receives the token; later calls get null.
        if (tokenAddedInRemovelList.compareAndSet(false, true)) {
            return removeToken;
        }
        return null;
    }

    @Override
    public void setRemoveToken(Object removeToken) {
        this.removeToken = removeToken;
    }

    /**
     * Only one form is kept current. The new buffers replace the byte array and the cached IOR,
     * which are recomputed from them on demand. back says whether setCodeBaseRef releases these
     * buffers when it replaces them.
     */
    public void setCodeBaseRefBytes(WsByteBuffer[] buffer, boolean back) {
        synchronized (codeBaseServerIORLock) {
            // When we get the bytes, clear the byte array. If a byte array is later
            // requested, we'll calculate it from the bytes.
            codeBaseServerIORByteArray = null;
            this.codeBaseServerIORBytes = buffer;
            this.toReleaseCodeBaseServerIORBytes = back;
            codeBaseServerIOR = null;
            codeBaseDelegate = null;
        }
    }

    public void setCodeBaseRefByteArray(byte[] array) {
        synchronized (codeBaseServerIORLock) {
            // When we get the byte array, clear the bytes. If bytes are later
            // requested, we'll calculate them from the byte array.
            this.codeBaseServerIORByteArray = array;
            codeBaseServerIORBytes = null;
            codeBaseServerIOR = null;
            codeBaseDelegate = null;
        }
        synchronized (codeBaseByteArrayLock) {
            codeBaseByteArrayLock.notifyAll();
        }
    }

    public WsByteBuffer[] getCodeBaseRefBytes() {
        synchronized (codeBaseServerIORLock) {
            // If we have bytes, return them
            if (codeBaseServerIORBytes == null) {
                // Built lazily, from IOR to byte array to a single wrapped buffer, with each
                // result cached.
                if (codeBaseServerIORByteArray == null) {
                    // If we don't have a byte array, and we have IOR, calculate
                    // the byte array from the IOR
                    if (codeBaseServerIOR != null) {
                        com.ibm.CORBA.iiop.CDROutputStream os = orb.newOutputStream();
                        codeBaseServerIOR.write(os);
                        codeBaseServerIORByteArray = os.toByteArray();
                        os.releaseBuffer();
                    }
                }
                // Calculate bytes from byte array
                if (codeBaseServerIORByteArray != null) {
                    WsByteBuffer[] bufs = new WsByteBuffer[1];
                    bufs[0] = WsByteBufferPoolManagerImpl.getRef().wrap(codeBaseServerIORByteArray);
                    codeBaseServerIORBytes = bufs;
                }
            }
            return codeBaseServerIORBytes;
        }
    }

    @Override
    public void setCodeBaseRef(IOR iorCodeBase) {
        synchronized (codeBaseServerIORLock) {
            if (codeBaseServerIOR == null) {
                // We have no codebase yet. Set with the new codebase.
            } else if (!codeBaseServerIOR.isEquivalent(iorCodeBase)) {
                // We've already set the codebase, and the new codebase is
                // different. Warn, then set with the new codebase.
                Trc.warn("codeBaseRef conflict: ",
                         iorCodeBase.stringify(),
                         " replacing ",
                         codeBaseServerIOR.stringify(),
                         CLASS,
                         "setCodeBaseRef:1264");
            }
            // Release any bytes or byte array
            codeBaseServerIORByteArray = null;
            // Replaced buffers are released only when setCodeBaseRefBytes marked them for release.
            if (codeBaseServerIORBytes != null) {
                if (toReleaseCodeBaseServerIORBytes)
                    WsByteBufferUtils.releaseBufferArray(codeBaseServerIORBytes);
                codeBaseServerIORBytes = null;
            }
            // Set IOR
            codeBaseServerIOR = iorCodeBase;
            codeBaseDelegate = null;
        }
    }

    @Override
    public IOR getCodeBaseRef() {
        if (codeBaseServerIOR == null && codeBaseServerIORBytes == null && codeBaseServerIORByteArray == null && !useCFW) {
            // With nothing cached and no channel framework, this waits for the byte array, before
            // the IOR lock is taken: setCodeBaseRefByteArray needs that lock to set it.
            // checkCodeBaseInformation throws MARSHAL if it is still unset after the timeout.
            checkCodeBaseInformation();
        }
        synchronized (codeBaseServerIORLock) {
            if (codeBaseServerIOR == null) {
                // Without an IOR, decode it from the bytes or the byte array.
                GIOPConnectionInfo ci = (giopConnCtx == null) ? null : giopConnCtx.getGIOPConnectionInfo();
                // A separate GIOPConnectionInfo decodes and caches the IOR itself. When the info
                // is this connection, decoding happens below instead.
                if (ci != null && ci != this) {
                    if (codeBaseServerIORBytes == null) {
                        codeBaseServerIORBytes = getCodeBaseRefBytes();
                    }
                    codeBaseServerIOR = ci.getCodeBaseRef(codeBaseServerIORBytes);
                }
                if (codeBaseServerIOR == null) {
                    if (codeBaseServerIORByteArray == null) {
                        codeBaseServerIORByteArray = WsByteBufferUtils.asByteArray(codeBaseServerIORBytes);
                    }
                    EncoderInputStream eis = (EncoderInputStream) AccessController.doPrivileged(
                                    new PrivilegedAction() {
                                        @Override
                                        public Object run() {
                                            return new EncoderInputStream(orb, codeBaseServerIORByteArray, codeBaseServerIORByteArray.length);
                                        }
                                    });
                    // The array starts with the endian flag, which is consumed before the IOR is
                    // read.
                    eis.consumeEndian();
                    com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(orb);
                    ior.read(eis);
                    if (Trc.enabled()) {
                        Trc.info(Trc.FINEST, ior.stringify(), CLASS, "getCodeBaseRef:1326");
                    }
                    codeBaseServerIOR = ior;
                    if (ci != null) {
                        ci.cacheCodeBaseRef(ior, codeBaseServerIORBytes);
                    }
                }
                // If the codeBaseServerIOR is going to use the connection for callbacks
                // set it on the IOR profile
                Profile profile = codeBaseServerIOR.getProfile();
                // For partners that call back on the same connection, the profile is given this
                // connection; cleanUp detaches it again.
                if (profile instanceof com.ibm.rmi.Profile && PartnerVersionUtil.useSameConnectionForCallbacks(codeBaseServerIOR.getPartnerExtended())) {
                    if (Trc.enabled()) {
                        Trc.info(Trc.FINEST, "Adding Connection to codebase IOR profile", CLASS, "getCodeBaseRef:1339");
                    }
                    ((com.ibm.rmi.Profile) profile).setConnection(this);
                }
            }

            return codeBaseServerIOR;
        }
    }

    private void checkCodeBaseInformation() {
        // check if we already have the SENDING_RUNTIME_CONTEXT
        if (codeBaseServerIORByteArray == null) {
            // set default time out to be 3 minutes if requestTimeout configured to 0 milli(infinite)
            long timeout = (requestTimeout != 0) ? requestTimeout : 180000;

            synchronized (codeBaseByteArrayLock) {
                // Checked again under the lock, so a byte array set just before the wait is
                // noticed. An interrupt ends the wait early and leads to the MARSHAL below if the
                // array is still unset.
                if (codeBaseServerIORByteArray == null) {
                    if (Trc.enabled()) {
                        Trc.info(Trc.FINEST, "codeBaseServerIORByteArray has not been set .. Begin waiting", CLASS, "checkCodeBaseInformation");
                    }
                    try {
                        codeBaseByteArrayLock.wait(timeout);
                    } catch(InterruptedException ie) {
                        // safe to ignore.
                    }
                }
            }
            if (codeBaseServerIORByteArray == null) {
                throw new MARSHAL("SENDING_RUNTIME_CONTEXT is not set .. Timed out after " + timeout + " ms");
            }
        }
    }

    @Override
    public IOR getCodeBaseRef(WsByteBuffer[] codeBaseServerIORBytes) {
        return getCodeBaseRef(); // parameter is ignored
    }

    @Override
    public void cacheCodeBaseRef(IOR codeBaseServerIOR, WsByteBuffer[] codeBaseServerIORBytes) {
        setCodeBaseRef(codeBaseServerIOR); // bytes are ignored
    }

    // Negotiates the code sets with the given component and sets the result,
    // if any.
    private com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetContext setCodeSets(com.ibm.CORBA.iiop.CodeSetComponentInfo cci) {

        CodeSetComponentInfo.CodeSetContext result;

        result = ((CodeSetComponentInfo.CodeSetContext) orb.getCodeSetComponentInfo().negotiate(cci));

        if (result != null)
            setCodeSets(result.getCharCodeSet(), result.getWCharCodeSet());

        return result;

    }

    @Override
    public void setCodeSets(int char_codesets, int wchar_codesets) {
        synchronized (codesetLock) {
            // As with the stream format version, 0 counts as unset. The first non-zero code set is
            // kept, and a conflicting later one is only warned about.
            if (tcsChar == 0) {
                tcsChar = char_codesets;
            } else if (tcsChar != char_codesets) {
                Trc.warn("charSet conflict: received ", Trc.str(char_codesets), " already set to ", Trc.str(tcsChar), CLASS, "setCodeSets:1421");
            }

            if (tcsWChar == 0) {
                tcsWChar = wchar_codesets;
            } else if (tcsWChar != wchar_codesets) {
                Trc.warn("wcharSet conflict: received ", Trc.str(wchar_codesets), " already set to ", Trc.str(tcsWChar), CLASS, "setCodeSets:1428");
            }
        }
    }

    @Override
    public int getCharCodeSet() {
        synchronized (codesetLock) {
            return tcsChar;
        }
    }

    @Override
    public int getWCharCodeSet() {
        synchronized (codesetLock) {
            return tcsWChar;
        }
    }

    @Override
    public CodeBase getFVDCodeBase() {

        synchronized (codeBaseServerIORLock) {
            // Every code base setter clears the delegate, so it is rebuilt after any change.
            if (codeBaseDelegate == null) {
                codeBaseDelegate = FVDCodeBaseDelegate.createFVDCodeBaseDelegate(this.orb, getCodeBaseRef());
            }
            return codeBaseDelegate;
        }
    }

    /**
     * Maps a request ID to its fragment list. Each list is guarded by its own monitor, which is
     * also used to wait and notify.
     */
    private final Hashtable fragments;
    /**
     * Maps a request ID to the OutCallDesc whose sender awaits the reply.
     */
    private final ConcurrentHashMap out_calls = new ConcurrentHashMap();

    private synchronized boolean isProcessingInput() {
        return processingInput;
    }

    private synchronized void setProcessingInput(boolean value) {
        processingInput = value;
    }

    private ThreadLocal threadLocal = new ThreadLocal();

    // Mechanism for determining Connection "age" in order to implement LRU.
    protected volatile long timeStamp = 0L;

    private long useCount = 0L;

    /**
     * A simple object that is used to synchronize access to useCount
     */
    private static class CountLock {
    }
    private final Object countMutex = new CountLock();

    /** true if Connection functioning as server side */
    protected boolean isServer = false;

    /** number of requests currently being processed */
    protected int requestCount = 0;

    protected ServerGIOP server;

    private byte GIOPMajor = 1;
    private byte GIOPMinor = 0;

    private boolean firstMessage = true;

    private final int connectionMultiplicity;

    public GIOPClientLink getGiopClientLink() {
        return giopClientLink;
    }

    public GIOPConnectionContext getGiopConnCtx() {
        return giopConnCtx;
    }

    private static class UseMeter {
        long lastUse = -1L;
    }

    @Override
    public Socket getSocket() {
        try {
            // Transports other than SocketConnection fail the cast, which is reported as
            // UnsupportedOperationException.
            return ((SocketConnection) transportConnection).getSocket();
        } catch(ClassCastException cce) {
            Trc.ffdc("Cannot get socket from transportConnection = " + transportConnection,
                            CLASS,
                            "getSocket:3533");
            throw new UnsupportedOperationException("transport does not use sockets");
        }
    }

    Hashtable getFragmentsTable() {
        return fragments;
    }

    ConcurrentHashMap getOutCallsTable() {
        return out_calls;
    }

    public int getRemotePort() {
        if (transportConnection != null) {
            return transportConnection.getRemotePort();
        } else {
            return remotePort;
        }
    }

    public String getRemoteHost() {
        if (transportConnection != null) {
            return transportConnection.getRemoteHost();
        } else {
            return remoteHost;
        }
    }

    /**
     * State of the connection.
     */
    public static class State {

        /**
         * States are compared by identity, so only these constants are valid. The number in each
         * name appears only in traces.
         */
        public static final State OPENING = new State("OPENING (1)");
        public static final State ESTABLISHED = new State("ESTABLISHED (2)");
        public static final State CLOSE_SENT = new State("CLOSE_SENT (3)");
        public static final State CLOSE_RECVD = new State("CLOSE_RECVD (4)");
        public static final State ABORT = new State("ABORT (5)");
        public static final State FAILING = new State("FAILING (6)");
        public static final State CLOSED = new State("CLOSED (7)");

        private final String type;

        private State(String s) {
            type = "State: " + s;
        }

        @Override
        public String toString() {
            return type;
        }
    }

    public static class Reason {

        /**
         * purge_calls handles every reason other than CONN_REBIND the same way.
         */
        public static final Reason CONN_ABORT = new Reason("CONN_ABORT (1)");
        public static final Reason CONN_REBIND = new Reason("CONN_REBIND (2)");
        public static final Reason FAILING = new Reason("FAILING (6)");

        private final String type;

        private Reason(String s) {
            type = "Reason: " + s;
        }

        @Override
        public String toString() {
            return type;
        }
    }

    private PMIPlugin pmiServer;
    private LSDPlugin lsdPlugin;

}
