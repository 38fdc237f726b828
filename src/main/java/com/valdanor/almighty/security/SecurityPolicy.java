package com.valdanor.almighty.security;

/**
 * The security policy of the environment (AlmightyEnv). The default environment hands none, and no caller reads a member of it.
 */
public interface SecurityPolicy {
}
