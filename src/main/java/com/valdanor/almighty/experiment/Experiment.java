package com.valdanor.almighty.experiment;

/**
 * The A/B experiment source of the environment (AlmightyEnv). The default environment hands none, and no caller reads a member of it.
 */
public interface Experiment {
}
