/*
 * Minimal card channel: send an APDU as bytes, get bytes back, disconnect.
 */
package mivodor.mobile;

public interface SCardIO {
    void disconnect() throws Exception;

    byte[] transmitAPDU(byte[] apdu) throws Exception;
}
