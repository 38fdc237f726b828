// Stand-in for the native crash catcher's Java side (package pcrash, not served; its native part can't
// load here): the log sink the catcher writes its own messages to.
package pcrash;

public interface e {
    void b(String tag, String msg);

    void a(String tag, String msg, Throwable throwable);

    void c(String tag, String msg);

    void b(String tag, String msg, Throwable throwable);
}
