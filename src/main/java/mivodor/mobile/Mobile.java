/*
 * Static entry points into the native Go library, plus private proxy classes that let Go-held
 * objects be used through this package's Java interfaces. Loading this class runs Seq.touch and
 * then the native _init, and the other classes call Mobile.touch from their static blocks so this
 * happens first. Each proxy stores a refnum naming a Go object. It registers itself with
 * Seq.trackGoRef when built, and incRefnum adds a Go reference whenever its refnum is handed out.
 * The set methods pass Java objects such as an SCardReader or a SocketBuilder into native code.
 */
package mivodor.mobile;

import go.Seq;

public abstract class Mobile {
    /**
     * Native setup, called only from the static block and only after Seq.touch.
     */
    private static native void _init();

    /**
     * Native factory that returns a MivoDor wrapper; unlike newBeltHash, it declares no checked
     * exception.
     */
    public static native MivoDor newMivoDor();

    public static native BeltHashCtx newBeltHash() throws Exception;

    public static native void setSCardReader(SCardReader sCardReader);

    public static native void setSocketBuilder(SocketBuilder socketBuilder);

    public static native void setVpnInterfaceDesc(long desc);

    /**
     * Wrapper for a Go-held SCard whose connect, disconnect and transmitAPDU are all native
     * methods.
     */
    private static final class proxySCard implements Seq.Proxy, SCard {
        private final int refnum;

        @Override // mivodor.mobile.SCard
        public native void connect() throws Exception;

        @Override // mivodor.mobile.SCard
        public native void disconnect() throws Exception;

        @Override // mivodor.mobile.SCard
        public native byte[] transmitAPDU(byte[] apdu) throws Exception;

        /**
         * Adds a Go-side reference for this refnum and returns it, so the Go object stays alive
         * while the number is in use across the boundary.
         */
        @Override // go.Seq.Proxy
        public final int incRefnum() {
            Seq.incGoRef(this.refnum, this);
            return this.refnum;
        }

        /**
         * Takes the refnum of an existing Go object; trackGoRef links this wrapper to it, so the
         * reference can be released once the wrapper is unreachable.
         */
        proxySCard(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }
    }

    static {
        // Seq must be loaded first, because _init is itself a native call.
        Seq.touch();
        _init();
    }

    /**
     * The body is empty: calling it is enough to make the JVM run this class's static block, and
     * that happens only once.
     */
    public static void touch() {
    }

    /**
     * Never instantiated, since every public member is static.
     */
    private Mobile() {
    }

    /**
     * Go-held Addr; both network and string are answered by native code.
     */
    private static final class proxyAddr implements Seq.Proxy, Addr {
        private final int refnum;

        @Override // mivodor.mobile.Addr
        public native String network();

        @Override // mivodor.mobile.Addr
        public native String string();

        @Override // go.Seq.Proxy
        public final int incRefnum() {
            Seq.incGoRef(this.refnum, this);
            return this.refnum;
        }

        proxyAddr(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }
    }

    /**
     * Go-held listener, used when the object receiving rule changes lives on the native side.
     */
    private static final class proxyOnTcpProxyRulesChangedListener implements Seq.Proxy, OnTcpProxyRulesChangedListener {
        private final int refnum;

        @Override // mivodor.mobile.OnTcpProxyRulesChangedListener
        public native void onTcpProxyRulesChanged(String rules);

        @Override // go.Seq.Proxy
        public final int incRefnum() {
            Seq.incGoRef(this.refnum, this);
            return this.refnum;
        }

        proxyOnTcpProxyRulesChangedListener(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }
    }

    /**
     * Go-held ScardListener that forwards cancelled and notifyOnce to native code.
     */
    private static final class proxyScardListener implements Seq.Proxy, ScardListener {
        private final int refnum;

        @Override // mivodor.mobile.ScardListener
        public native void cancelled(Exception error);

        @Override // mivodor.mobile.ScardListener
        public native void notifyOnce();

        @Override // go.Seq.Proxy
        public final int incRefnum() {
            Seq.incGoRef(this.refnum, this);
            return this.refnum;
        }

        proxyScardListener(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }
    }

    /**
     * Go-held SCardIO offering disconnect and APDU exchange without connect.
     */
    private static final class proxySCardIO implements Seq.Proxy, SCardIO {
        private final int refnum;

        @Override // mivodor.mobile.SCardIO
        public native void disconnect() throws Exception;

        @Override // mivodor.mobile.SCardIO
        public native byte[] transmitAPDU(byte[] apdu) throws Exception;

        @Override // go.Seq.Proxy
        public final int incRefnum() {
            Seq.incGoRef(this.refnum, this);
            return this.refnum;
        }

        proxySCardIO(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }
    }

    /**
     * Go-held SCardReader; of its four methods, only getAdapterName declares no checked exception.
     */
    private static final class proxySCardReader implements Seq.Proxy, SCardReader {
        private final int refnum;

        @Override // mivodor.mobile.SCardReader
        public native void disable() throws Exception;

        @Override // mivodor.mobile.SCardReader
        public native void enable(ScardListener scardListener) throws Exception;

        @Override // mivodor.mobile.SCardReader
        public native String getAdapterName();

        @Override // mivodor.mobile.SCardReader
        public native SCard getSCard() throws Exception;

        @Override // go.Seq.Proxy
        public final int incRefnum() {
            Seq.incGoRef(this.refnum, this);
            return this.refnum;
        }

        proxySCardReader(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }
    }

    /**
     * Go-held Socket covering connection, reads, writes, address lookups and the three deadline
     * setters.
     */
    private static final class proxySocket implements Seq.Proxy, Socket {
        private final int refnum;

        @Override // mivodor.mobile.Socket
        public native void close() throws Exception;

        @Override // mivodor.mobile.Socket
        public native boolean connect(String network, String address) throws Exception;

        @Override // mivodor.mobile.Socket
        public native boolean finishConnect() throws Exception;

        @Override // mivodor.mobile.Socket
        public native Addr localAddr();

        @Override // mivodor.mobile.Socket
        public native byte[] read(long size) throws Exception;

        @Override // mivodor.mobile.Socket
        public native Addr remoteAddr();

        @Override // mivodor.mobile.Socket
        public native void setDeadline(long deadline) throws Exception;

        @Override // mivodor.mobile.Socket
        public native void setReadDeadline(long deadline) throws Exception;

        @Override // mivodor.mobile.Socket
        public native void setWriteDeadline(long deadline) throws Exception;

        @Override // mivodor.mobile.Socket
        public native long write(byte[] data) throws Exception;

        @Override // go.Seq.Proxy
        public final int incRefnum() {
            Seq.incGoRef(this.refnum, this);
            return this.refnum;
        }

        proxySocket(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }
    }

    /**
     * Go-held SocketBuilder; each new_ call asks the native side for a Socket.
     */
    private static final class proxySocketBuilder implements Seq.Proxy, SocketBuilder {
        private final int refnum;

        @Override // mivodor.mobile.SocketBuilder
        public native Socket new_() throws Exception;

        @Override // go.Seq.Proxy
        public final int incRefnum() {
            Seq.incGoRef(this.refnum, this);
            return this.refnum;
        }

        proxySocketBuilder(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }
    }
}
