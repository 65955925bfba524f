/*
 * Handle for a Go object that run starts, given a config string and an
 * OnTcpProxyRulesChangedListener, and that stop halts. The public constructor creates the object
 * through __NewMivoDor. The package-private constructor wraps a refnum that already exists.
 */
package mivodor.mobile;

import go.Seq;

import java.util.Arrays;

public final class MivoDor implements Seq.Proxy {
    private final int refnum;

    static {
        // Ensures Mobile's static setup has run before this class calls native code.
        Mobile.touch();
    }

    @Override // go.Seq.Proxy
    public final int incRefnum() {
        Seq.incGoRef(this.refnum, this);
        return this.refnum;
    }

    public MivoDor() {
        this.refnum = __NewMivoDor();
        Seq.trackGoRef(this.refnum, this);
    }

    MivoDor(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    private static native int __NewMivoDor();

    /**
     * The listener is passed into native code along with the config.
     */
    public native void run(String config, OnTcpProxyRulesChangedListener onTcpProxyRulesChangedListener) throws Exception;

    public native void stop() throws Exception;

    /**
     * Equality checks only the class, so every MivoDor equals every other.
     */
    public boolean equals(Object o) {
        if (o == null || !(o instanceof MivoDor)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        return Arrays.hashCode(new Object[0]);
    }

    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("MivoDor").append("{");
        return b.append("}").toString();
    }
}
