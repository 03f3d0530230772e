/*
 * Stand-in for go.Seq, the reference tracker of the Go Xray core's Android binding. No Go side runs
 * here, so there is nothing to track.
 */
package go;

public class Seq {
    public interface Proxy {
        int incRefnum();
    }

    public static void incGoRef(int refnum, Proxy proxy) {
    }

    public static void trackGoRef(int refnum, Proxy proxy) {
    }
}
