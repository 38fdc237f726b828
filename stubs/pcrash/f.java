// Stand-in for the native crash catcher's Java side (package pcrash, not served): told of each crash
// file the catcher writes (a native crash or an ANR trace) and of the tombstone it belongs to.
package pcrash;

public interface f {
    void a(String filename, String tombstoneFileName) throws Exception;
}
