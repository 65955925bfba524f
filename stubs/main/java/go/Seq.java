// Stand-in for gomobile's Java runtime (go.Seq), which ships with the native core that can't be had.
// The real class loads the Go library and counts the references each side holds on the other's
// objects; with no Go side here there is nothing to load or track.
package go;

public class Seq {
    /** Implemented by every Java wrapper of a Go object. */
    public interface Proxy {
        int incRefnum();
    }

    /** Loading this class prepares the runtime; here there is nothing to prepare. */
    public static void touch() {
    }

    public static void incGoRef(int refnum, Proxy obj) {
    }

    public static void trackGoRef(int refnum, Proxy obj) {
    }
}
