// Stand-in for the native core's package functions (mivodor.mobile.Mobile, bound from Go), which
// can't be had: it keeps what the app hands over and makes belt-hash contexts.
package stubs;

import mivodor.mobile.BeltHashCtx;
import mivodor.mobile.Mobile;
import mivodor.mobile.SCardReader;
import mivodor.mobile.SocketBuilder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Mobile.class)
public class ShadowMobile {
    public static volatile SocketBuilder socketBuilder;
    public static volatile SCardReader sCardReader;
    public static volatile long vpnInterfaceDesc;

    @Implementation
    protected static void _init() {
    }

    @Implementation
    protected static BeltHashCtx newBeltHash() {
        return new BeltHashCtx();
    }

    @Implementation
    protected static void setSCardReader(SCardReader reader) {
        sCardReader = reader;
    }

    @Implementation
    protected static void setSocketBuilder(SocketBuilder builder) {
        socketBuilder = builder;
    }

    @Implementation
    protected static void setVpnInterfaceDesc(long desc) {
        vpnInterfaceDesc = desc;
    }

    /** Robolectric calls no resetter of a shadow given in robolectric.properties: the tests call this after each test. */
    public static void reset() {
        socketBuilder = null;
        sCardReader = null;
        vpnInterfaceDesc = 0;
    }
}
