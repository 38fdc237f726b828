/*
 * Default policy that enables every guarded call, stores nothing and drops reports, so the guard's
 * wrappers behave like the plain platform calls.
 */
package xmg.mobilebase.privacy;

public class NoOpPolicy implements ApiPolicy {
    @Override
    public boolean isEnabled() {
        doNothing();
        return true;
    }

    @Override
    public boolean contains(String key) {
        doNothing();
        return false;
    }

    @Override
    public String get(String key,String def) {
        doNothing();
        // Ignores def and always returns the empty string.
        return "";
    }

    @Override
    public void put(String key, String value) {
        doNothing();
    }

    @Override
    public void report(String api, String message) {
        doNothing();
    }

    private void doNothing() {
        // --no-op--
    }

}
