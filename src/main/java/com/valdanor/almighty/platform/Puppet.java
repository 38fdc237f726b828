/*
 * Two-step entry point that PuppetHolder creates reflectively, sets up and then starts.
 */
package com.valdanor.almighty.platform;

public interface Puppet {

    boolean setup();

    boolean start();
}
