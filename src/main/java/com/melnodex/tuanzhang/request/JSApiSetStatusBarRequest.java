/*
 * Holds a status bar color, an optional gradient of start color, end color and direction, and a
 * hidden flag.
 */
package com.melnodex.tuanzhang.request;

public class JSApiSetStatusBarRequest {

    private String color;

    public void setColor(String color) {
        this.color = color;
    }

    public String getColor() {
        return color;
    }

    /**
     * Null when no gradient was given, so read it only after a null check.
     */
    private JSApiSetStatusBarRequestGradientColor gradientColor;

    public void setGradientColor(JSApiSetStatusBarRequestGradientColor gradientColor) {
        this.gradientColor = gradientColor;
    }

    public JSApiSetStatusBarRequestGradientColor getGradientColor() {
        return gradientColor;
    }


    /**
     * All three gradient fields are plain strings kept as received; nothing here parses or
     * validates a color or a direction.
     */
    public static class JSApiSetStatusBarRequestGradientColor {
        private String startColor;
        public void setStartColor(String startColor) {
            this.startColor = startColor;
        }

        public String getStartColor() {
            return startColor;
        }

        private String endColor;
        public void setEndColor(String endColor) {
            this.endColor = endColor;
        }

        public String getEndColor() {
            return endColor;
        }

        private String direction;
        public void setDirection(String direction) {
            this.direction = direction;
        }

        public String getDirection() {
            return direction;
        }
    }

    /**
     * Boxed, so null marks a missing value, distinct from false.
     */
    private Boolean hidden;

    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }

    public Boolean getHidden() {
        return hidden;
    }
}
