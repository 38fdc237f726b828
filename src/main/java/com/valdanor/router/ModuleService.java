package com.valdanor.router;

/**
 * A service that {@link Router} resolves by name to its implementation class.
 */
public interface ModuleService {
}
