package com.valdanor.app_upgrade;

public class BuildRange {
    private int minBuild;
    private int maxBuild;

    public int getMinBuild() {
        return minBuild;
    }

    public int getMaxBuild() {
        return maxBuild;
    }
}
