/*
 * Smart-card handle that adds connect to the disconnect and APDU exchange of SCardIO.
 */
package mivodor.mobile;

public interface SCard extends SCardIO {
    void connect() throws Exception;

    @Override // mivodor.mobile.SCardIO
    void disconnect() throws Exception;

    @Override // mivodor.mobile.SCardIO
    byte[] transmitAPDU(byte[] apdu) throws Exception;
}
