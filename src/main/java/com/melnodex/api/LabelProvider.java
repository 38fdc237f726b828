package com.melnodex.api;

/** Supplies the app's folder on external storage. */
public interface LabelProvider {
    String getJinbaoDir();
}
