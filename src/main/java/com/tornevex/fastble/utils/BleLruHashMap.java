package com.tornevex.fastble.utils;

import com.tornevex.fastble.bluetooth.BleBluetooth;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 Bluetooth 장치를 보관하는 HashMap
 최대한도를 설정할 수 있으며, 해당 최대한도가 넘어가는 경우 최근까지 사용하지 않는 Bluetooth 장치는 연결을 해제하고 있다.
 */
public class BleLruHashMap<K, V> extends LinkedHashMap<K, V> {
    private final int MAX_SIZE;

    /**
     * Capacity is sized so maxSize entries fit without rehashing. For example, maxSize 7 gives
     * ceil(9.33) + 1 = 11.
     */
    public BleLruHashMap(int maxSize) {
        // 0.75 is the default (see JavaDocs)
        // true will keep the 'access-order', false will keep the 'insertion-order'
        super((int) Math.ceil(maxSize / 0.75) + 1, 0.75f, true);
        MAX_SIZE = maxSize;
    }

    /**
     * Runs after each insert. With access order, the eldest is the least recently read or written
     * entry. A BleBluetooth is disconnected before it is evicted, and other values are evicted
     * silently.
     */
    @Override protected boolean removeEldestEntry(Map.Entry eldest) {
        if (size() > MAX_SIZE) {
            if (eldest.getValue() instanceof BleBluetooth) {
                BleBluetooth temp = (BleBluetooth) eldest.getValue();
                temp.disconnect();
            }
        }

        return size() > MAX_SIZE;
    }

    @Override
    public String toString() {
        StringBuilder mapAsString = new StringBuilder();

        Iterator<Map.Entry<K, V>> iterator = entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<K, V> entry = iterator.next();
            mapAsString.append(String.format("%s:%s ", entry.getKey(), entry.getValue()));
        }

        return mapAsString.toString();
    }
}
