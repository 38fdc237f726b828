/*
 * Holds Param, a plain record of an index, weight and label.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase;

public class Params {

    public static class Param {
        public int   index;
        public float weight;
        public String label;
    }

}
