// Stand-in for the native crash catcher's Java side (package pcrash, not served): asked when the
// process receives SIGQUIT (an ANR); -1 tells the catcher to skip the trace.
package pcrash;

public interface h {
    int g();
}
