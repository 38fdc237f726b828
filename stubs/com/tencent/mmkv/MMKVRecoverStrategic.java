/* Stand-in for MMKV's choice after a damaged file is found (see MMKV.java). */
package com.tencent.mmkv;

public enum MMKVRecoverStrategic {
    OnErrorDiscard, OnErrorRecover
}
