package com.media.tronplayer.property;

/**
 * One value of a CorePlayParameter with its type code.
 */
class ValueItem {
    final int mType;

    final Object mValue;

    ValueItem(int type, Object value) {
        mType = type;
        mValue = value;
    }
}
