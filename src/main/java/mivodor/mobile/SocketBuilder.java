/*
 * Factory whose new_ makes a Socket; it is installed through Mobile.setSocketBuilder.
 */
package mivodor.mobile;

public interface SocketBuilder {
    Socket new_() throws Exception;
}
