/*
 * Java handle for a host and port pair held in a Go object. Every getter and setter is a native
 * call on that object, and equals, hashCode and toString all read through those getters.
 */
package mivodor.mobile;

import go.Seq;

import java.util.Arrays;

public final class TcpProxyRule implements Seq.Proxy {
    private final int refnum;

    static {
        // Triggers Mobile's static setup before the native accessors are used.
        Mobile.touch();
    }

    @Override // go.Seq.Proxy
    public final int incRefnum() {
        Seq.incGoRef(this.refnum, this);
        return this.refnum;
    }

    TcpProxyRule(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public TcpProxyRule() {
        this.refnum = __New();
        Seq.trackGoRef(this.refnum, this);
    }

    private static native int __New();

    public final native String getHost();

    public final native long getPort();

    public final native void setHost(String host);

    public final native void setPort(long port);

    public boolean equals(Object o) {
        if (o == null || !(o instanceof TcpProxyRule)) {
            return false;
        }
        // Hosts compare null-safely: two nulls match, and a null never matches a non-null host.
        // Ports are then compared as longs.
        TcpProxyRule that = (TcpProxyRule) o;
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
     * Uses the same host and port that equals compares, so equal rules hash alike.
     */
    public int hashCode() {
        return Arrays.hashCode(new Object[]{getHost(), Long.valueOf(getPort())});
    }

    /**
     * With host "a" and port 80, this gives TcpProxyRule{Host:a,Port:80,}, with a comma left
     * before the closing brace.
     */
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("TcpProxyRule").append("{");
        b.append("Host:").append(getHost()).append(",");
        b.append("Port:").append(getPort()).append(",");
        return b.append("}").toString();
    }
}
