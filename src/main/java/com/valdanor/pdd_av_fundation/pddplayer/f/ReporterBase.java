/*
 * Gives each subclass instance its own report sequence counter.
 */
package com.valdanor.pdd_av_fundation.pddplayer.f;

public class ReporterBase {
    protected int sequenceId;
}
