/*
 * Fixed integer resource ids, grouped by resource type in nested holder classes, which the UI code
 * passes to Android resource calls such as setContentView and fragment placement.
 */
package com.valdanor.pinduoduo.baseui;

/**
 * The values are literals rather than references to a generated R class, so they stay correct only
 * while the packaged resources keep these exact ids. Because they are static final ints, they are
 * inlined into callers at compile time, so a changed value needs those callers recompiled.
 */
public final class ResourceIds {
    public static final class Style {
        public static final int faceStyle = 0x7f010024;
    }

    public static final class Color {
        /**
         * Each name with a hex suffix equals its own value; for example, color_7f050070 is
         * 0x7f050070.
         */
        public static final int color_7f050070 = 0x7f050070;
        public static final int color_7f050071 = 0x7f050071;
        public static final int color_7f05013d = 0x7f05013d;
        public static final int color_7f050152 = 0x7f050152;
    }

    public static final class Dimen {
        public static final int dimen_7f0700da = 0x7f0700da;
    }

    public static final class Attr {
        public static final int attr_7f0f00be = 0x7f0f00be;
        public static final int attr_7f0f00bf = 0x7f0f00bf;
        public static final int attr_7f0f00c1 = 0x7f0f00c1;
    }

    public static final class Drawable {
        public static final int drawable_7f080093 = 0x7f080093;
        public static final int drawable_7f0800f0 = 0x7f0800f0;
        public static final int drawable_7f080109 = 0x7f080109;
        public static final int drawable_7f080111 = 0x7f080111;
        public static final int drawable_7f08011a = 0x7f08011a;
        public static final int drawable_7f080132 = 0x7f080132;
        public static final int drawable_7f080133 = 0x7f080133;
        public static final int drawable_7f080153 = 0x7f080153;
        /**
         * Although listed under Drawable, FaceActivity uses this as the view id that holds its
         * fragment.
         */
        public static final int container = 0x7f080163;
        public static final int drawable_7f0801a7 = 0x7f0801a7;
        public static final int drawable_7f0801cd = 0x7f0801cd;
        public static final int drawable_7f0801d5 = 0x7f0801d5;
        public static final int drawable_7f0801e0 = 0x7f0801e0;
        public static final int drawable_7f080239 = 0x7f080239;
        public static final int drawable_7f080297 = 0x7f080297;
        public static final int drawable_7f0802c3 = 0x7f0802c3;
        public static final int drawable_7f0802e9 = 0x7f0802e9;
        public static final int drawable_7f0802f1 = 0x7f0802f1;
        public static final int drawable_7f080304 = 0x7f080304;
    }

    public static final class Layout {
        /**
         * Content view that FaceActivity passes to setContentView.
         */
        public static final int faceLayout = 0x7f0b007b;
        public static final int layout_7f0b007c = 0x7f0b007c;
        public static final int layout_7f0b00c1 = 0x7f0b00c1;
    }

    /**
     * Inside ResourceIds this nested Integer hides java.lang.Integer, so the simple name Integer
     * there refers to this holder.
     */
    public static final class Integer {
        public static final int integer_7f1002d6 = 0x7f1002d6;
    }
}
