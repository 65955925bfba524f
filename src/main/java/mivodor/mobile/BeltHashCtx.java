/*
 * Java handle for a hash context held in a Go object and named by refnum. Data is fed in through
 * write, and sum, size, blockSize and reset all act on that same Go object. The public constructor
 * makes a new Go object with __New, while the package-private one wraps a refnum that already
 * exists.
 */
package mivodor.mobile;

import go.Seq;

import java.util.Arrays;

public final class BeltHashCtx implements Seq.Proxy {
    private final int refnum;

    static {
        Mobile.touch();
    }

    @Override // go.Seq.Proxy
    public final int incRefnum() {
        Seq.incGoRef(this.refnum, this);
        return this.refnum;
    }

    BeltHashCtx(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public BeltHashCtx() {
        this.refnum = __New();
        Seq.trackGoRef(this.refnum, this);
    }

    private static native int __New();

    public native long blockSize();

    public native void reset();

    public native long size();

    public native byte[] sum(byte[] data);

    public native long write(byte[] data) throws Exception;

    /**
     * No fields are compared, so any two BeltHashCtx objects are equal, and hashCode returns the
     * constant 1 to match.
     */
    public boolean equals(Object o) {
        if (o == null || !(o instanceof BeltHashCtx)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        return Arrays.hashCode(new Object[0]);
    }

    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("BeltHashCtx").append("{");
        return b.append("}").toString();
    }
}
