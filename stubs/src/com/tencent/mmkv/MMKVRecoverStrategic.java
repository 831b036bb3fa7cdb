// Stand-in for com.tencent.mmkv.MMKVRecoverStrategic (MMKV's native library cannot load on the JVM).
package com.tencent.mmkv;

public enum MMKVRecoverStrategic {
    OnErrorDiscard,
    OnErrorRecover,
}
