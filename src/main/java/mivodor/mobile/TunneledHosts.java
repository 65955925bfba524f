/*
 * Handle for a host and port held on the Go side under refnum, with native getters and setters for
 * both values. Either a new Go object is made through __New, or an existing refnum is wrapped.
 */
package mivodor.mobile;

import go.Seq;

import java.util.Arrays;

public final class TunneledHosts implements Seq.Proxy {
    private final int refnum;

    static {
        // Makes sure Mobile has loaded and initialized the native side first.
        Mobile.touch();
    }

    @Override // go.Seq.Proxy
    public final int incRefnum() {
        Seq.incGoRef(this.refnum, this);
        return this.refnum;
    }

    TunneledHosts(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public TunneledHosts() {
        this.refnum = __New();
        Seq.trackGoRef(this.refnum, this);
    }

    private static native int __New();

    public final native String getHost();

    public final native long getPort();

    public final native void setHost(String host);

    public final native void setPort(long port);

    public boolean equals(Object o) {
        if (o == null || !(o instanceof TunneledHosts)) {
            return false;
        }
        // Each getter call crosses into Go. A null host equals only a null host, and the ports
        // must also match as longs.
        TunneledHosts that = (TunneledHosts) o;
        String thisHost = getHost();
        String thatHost = that.getHost();
        if (thisHost == null) {
            if (thatHost != null) {
                return false;
            }
        } else if (!thisHost.equals(thatHost)) {
            return false;
        }
        if (getPort() != that.getPort()) {
            return false;
        }
        return true;
    }

    /**
     * Hashes the same two values that equals checks, keeping the two consistent.
     */
    public int hashCode() {
        return Arrays.hashCode(new Object[]{getHost(), Long.valueOf(getPort())});
    }

    /**
     * With host "h" and port 443, this yields TunneledHosts{Host:h,Port:443,}, trailing comma
     * included.
     */
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("TunneledHosts").append("{");
        b.append("Host:").append(getHost()).append(",");
        b.append("Port:").append(getPort()).append(",");
        return b.append("}").toString();
    }
}
