package com.valdanor.pdd_av_fundation.pddplayer.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the business config's ijk-style options into the core's player options, keeping the
 * name, the category and whichever value the option carries.
 */
public class IjkOptionConverter {
    private static final IjkOptionConverter INSTANCE = new IjkOptionConverter();

    public static IjkOptionConverter getInstance() {
        return INSTANCE;
    }

    public List<PlayerOption> convert(List<PDDIJKOption> ijkOptions) {
        List<PlayerOption> options = new ArrayList<>();
        if (ijkOptions == null) {
            return options;
        }
        for (PDDIJKOption ijkOption : ijkOptions) {
            if (ijkOption == null || ijkOption.optName == null) {
                continue;
            }
            if (ijkOption.stringVal != null) {
                options.add(new PlayerOption(ijkOption.optName, ijkOption.category, ijkOption.stringVal));
            } else {
                options.add(new PlayerOption(ijkOption.optName, ijkOption.category, ijkOption.longVal));
            }
        }
        return options;
    }
}
