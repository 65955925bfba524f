/*
 * Card reader that can be enabled with a listener, disabled, and asked for its card.
 */
package mivodor.mobile;

public interface SCardReader {
    void disable() throws Exception;

    void enable(ScardListener scardListener) throws Exception;

    String getAdapterName();

    SCard getSCard() throws Exception;
}
