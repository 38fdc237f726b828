/*
 * Contract the guard consults: an enable switch, string key-value storage and a reporting hook.
 */
package xmg.mobilebase.privacy;

public interface ApiPolicy {
    String get(String key,String def);

    boolean isEnabled();

    boolean contains(String key);

    void put(String key ,String value);

    void report(String api , String message);
}
