package com.baidu.pass.gid.base.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ColItemUtilTest {

    /** The answer's lengths and ids are unsigned bytes: a record of 200 bytes must read as 200. */
    @Test
    public void answerBytesReadUnsigned() {
        assertEquals(200, ColItemUtil.readUint8(new byte[]{0x58, (byte) 0xC8}, 1));
    }
}
