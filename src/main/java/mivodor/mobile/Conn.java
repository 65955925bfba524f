/*
 * Java handle for a Go-side connection named by refnum. Its read and write take a caller-supplied
 * buffer and return a count as a long, and close ends the connection. Instances come either from
 * __New through the public constructor or from an existing refnum.
 */
package mivodor.mobile;

import go.Seq;

import java.util.Arrays;

public final class Conn implements Seq.Proxy {
    private final int refnum;

    static {
        // Runs Mobile's static setup before any native call on this class.
        Mobile.touch();
    }

    @Override // go.Seq.Proxy
    public final int incRefnum() {
        Seq.incGoRef(this.refnum, this);
        return this.refnum;
    }

    Conn(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public Conn() {
        this.refnum = __New();
        Seq.trackGoRef(this.refnum, this);
    }

    private static native int __New();

    public native void close() throws Exception;

    public native long read(byte[] buf) throws Exception;

    public native long write(byte[] buf) throws Exception;

    /**
     * Only the type is checked, so all Conn instances compare equal.
     */
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Conn)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        return Arrays.hashCode(new Object[0]);
    }

    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Conn").append("{");
        return b.append("}").toString();
    }
}
