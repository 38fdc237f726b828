/*
 * Pairs each loading style with a string key and the BaseLoading subclass that LoadingViewHolder
 * builds by reflection for that style.
 */
package com.melnodex.tuanzhang.base_widget.loading;

public enum LoadingType {
    TRANSPARENT("transparent", DefaultLoading.class),
    BLACK("black", BlackLoading.class),
    MEDIA("media", MediaLoading.class);

    public final String key;
    public final Class<? extends BaseLoading> loadingClass;

    LoadingType(String typeName, Class<? extends BaseLoading> loadingClass) {
        this.key = typeName;
        this.loadingClass = loadingClass;
    }
}
