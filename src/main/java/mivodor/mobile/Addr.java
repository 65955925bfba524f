/*
 * Interface for an address that reports its network name and its string form.
 */
package mivodor.mobile;

public interface Addr {
    String network();

    String string();
}
