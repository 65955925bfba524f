/*
 * Callbacks passed to SCardReader.enable: notifyOnce, or cancelled with an Exception.
 */
package mivodor.mobile;

public interface ScardListener {
    void cancelled(Exception error);

    void notifyOnce();
}
