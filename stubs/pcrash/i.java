// Stand-in for the native crash catcher's Java side (package pcrash, not served): supplies the custom
// data written into a crash file of the given type.
package pcrash;

import java.util.Map;

public interface i {
    Map<String, String> b(int crashType);
}
