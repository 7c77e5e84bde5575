/*
 * Hands objects between components through a random string key, for example a bridge Callback
 * passed to a screen as an Intent extra. Entries expire after twenty minutes, but expired ones are
 * removed only when putParam finds more than 500 entries.
 */
package com.minonix.iportal.service.js;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * 按随机键暂存参数，条目过多时清理已超时的条目
 */
public class ParameterPipe {

    private static final int MAX_SIZE = 500;
    /**
     * Twenty minutes in milliseconds: 1000 * 60 * 20 = 1200000.
     */
    private static final long OVER_TIME = 1000 * 60 * 20;
    private static Map<String, XParam> PIPE = new HashMap<>();

    public static String putParam(Object param) {
        String key = UUID.randomUUID().toString();

        // The sweep runs once 501 or more entries exist, on every store from the 502nd on. Entries
        // younger than twenty minutes survive it, so the map can keep growing.
        if (PIPE.size() > MAX_SIZE) {
            long currentTime = System.currentTimeMillis();
            Iterator<Map.Entry<String, XParam>> iterator = PIPE.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, XParam> next = iterator.next();
                XParam xParam = next.getValue();
                if (currentTime > xParam.overTime) {
                    iterator.remove();
                }
            }
        }

        PIPE.put(key, new XParam(param));
        return key;
    }

    public static Object takeParam(String key) {
        // Reading leaves the entry in place; it goes away only in a later sweep after it expires.
        return PIPE.get(key).param;
    }


    private static class XParam {
        private Object param;
        private long overTime;

        public XParam(Object param) {
            this.param = param;
            this.overTime = System.currentTimeMillis() + OVER_TIME;

        }

    }


}
