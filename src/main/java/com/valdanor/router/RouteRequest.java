package com.valdanor.router;

import android.os.Bundle;

/**
 * What a {@link Router} call carries: the route name, its extras, intent flags and transition.
 */
public class RouteRequest {

    private final String name;
    private Bundle extras;
    private int flags;
    private int enterAnim;
    private int exitAnim;

    public RouteRequest(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Bundle getExtras() {
        return extras;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    public int getFlags() {
        return flags;
    }

    public void addFlags(int flags) {
        this.flags |= flags;
    }

    public int getEnterAnim() {
        return enterAnim;
    }

    public int getExitAnim() {
        return exitAnim;
    }

    public void setAnim(int enterAnim, int exitAnim) {
        this.enterAnim = enterAnim;
        this.exitAnim = exitAnim;
    }
}
