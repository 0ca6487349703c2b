/*
 * Stand-in for the string-protection runtime, which can't be had. It decodes nothing: decode
 * returns the table's entry as it is stored, from offset up to the next '~'.
 */
package com.dx.mobile.risk.util.protect.com.security.shell._sre_;

public class StringDecoder {
    public static String decode(String table, int offset) {
        return table.substring(offset, table.indexOf('~', offset));
    }
}
