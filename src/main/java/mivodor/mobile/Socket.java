/*
 * Interface for a network socket: connect or finishConnect, then read and write with optional
 * deadlines, and close. Its addresses come back as Addr, and SocketBuilder.new_ returns these.
 */
package mivodor.mobile;

public interface Socket {
    void close() throws Exception;

    boolean connect(String network, String address) throws Exception;

    boolean finishConnect() throws Exception;

    Addr localAddr();

    byte[] read(long size) throws Exception;

    Addr remoteAddr();

    void setDeadline(long deadline) throws Exception;

    void setReadDeadline(long deadline) throws Exception;

    void setWriteDeadline(long deadline) throws Exception;

    long write(byte[] data) throws Exception;
}
