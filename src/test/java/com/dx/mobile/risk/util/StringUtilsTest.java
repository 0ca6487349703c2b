package com.dx.mobile.risk.util;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class StringUtilsTest {
    @Test
    public void isEmpty() {
        assertTrue(StringUtils.isEmpty(null));
        assertTrue(StringUtils.isEmpty(""));
        assertFalse(StringUtils.isEmpty(" "));
    }

    @Test
    public void joinPutsSeparatorBetweenParts() {
        assertEquals("a,b,c", StringUtils.join(",", "a", "b", "c"));
        assertEquals("", StringUtils.join(",", (CharSequence[]) null));
        assertEquals("a,b", StringUtils.join(",", Arrays.asList("a", "b")));
        try {
            StringUtils.join(",", (Iterable<CharSequence>) null);
            fail();
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void digestStringFormatsEachDigestByte() {
        // The format entry stays as stored under the StringDecoder stand-in: once per MD5 byte.
        StringBuilder expected = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            expected.append("JTAyeA==");
        }
        assertEquals(expected.toString(), StringUtils.digestString(new byte[]{1, -1}));
        assertEquals("", StringUtils.digestString(null));
    }
}
