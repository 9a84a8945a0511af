/*
 * Validates and wraps an event name, and derives a numeric ID for it by running CRC32 over a fixed
 * salt followed by the name's bytes. User events must not start with "pp_" and system events must.
 * Names failing the check are logged through Logger.
 */
package com.baidu.pass.gid.utils;

import com.baidu.pass.ndid.base.utils.Logger;

import java.util.zip.CRC32;

public class Event {

    public static final String TAG = Event.class.getSimpleName();

    String eventName;
    boolean isSys = false;
    /**
     * Fed into the CRC before the name, so the same name always maps to the same ID within this
     * class.
     */
    private static byte[] salt = "YOUR_EVENT_SALT".getBytes();

    public Event(String name) {
        this(name, false);
    }

    /**
     * checkName's result is not acted on here, so a name that fails the check is logged and the
     * event is still built with it.
     */
    Event(String name, boolean isSys) {
        checkName(name, isSys);
        this.eventName = name;
        this.isSys = isSys;
    }

    /**
     * Returns the CRC32 of salt plus name as an unsigned value from 0 to 2^32−1. Different names
     * can collide.
     */
    public long getID() {
        CRC32 crc32 = new CRC32();
        crc32.update(salt);
        crc32.update(eventName.getBytes());
        return crc32.getValue();
    }

    public String getName() {
        return eventName;
    }

    public static boolean validate(String name) {
        return checkName(name, false);
    }

    /**
     * Example: "ab_12" passes (one letter, then four more allowed characters). "abcd" fails (too
     * short). "pp_ab" passes the pattern, but is accepted only when sysFlag is true. A null name
     * always fails.
     */
    private static boolean checkName(String name, boolean sysFlag) {
        boolean right = false;
        // 长度为5以上数字字母下划线组成，且只能以字母开头
        final String namePattern = "^[a-zA-Z][a-zA-Z0-9_]{4,}$";

        if (name != null && name.matches(namePattern)) {
            if (sysFlag) {
                right = name.startsWith("pp_");
            } else {
                right = !name.startsWith("pp_");
            }
        }

        if (!right) {
            if (sysFlag) {
                Logger.d(TAG,
                        String.format("event name \" %s \" not validate, It shoulds contains only numbers、letters、underlines "
                                + "and begins with \"pp\" and minimum length is five, please rename it", name));
            } else {
                Logger.d(TAG,
                        String.format("event name \" %s \"not validate, It shoulds contains only numbers、letters、underlines "
                                + "and begins with letters without \"pp\" and minimum length is five , please rename it", name));
            }

        }
        Logger.d(TAG, "name:" + right);
        return right;
    }
}
