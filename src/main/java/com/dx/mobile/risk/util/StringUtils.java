package com.dx.mobile.risk.util;

import com.dx.mobile.risk.util.protect.com.security.shell._sre_.StringDecoder;

import java.nio.ByteBuffer;
import java.util.Iterator;

public class StringUtils {
    private static final String ENCRYPTED_STRINGS = "JTAyeA==~~";

    public static boolean isEmpty(final String str) {
        return null == str || str.length() == 0;
    }

    /**
     * Returns the fallback entry when the digest is null, is empty or throws.
     */
    public static String digestString(final byte[] bytes) {

        try {
            final ByteBufferCodec codec = new ByteBufferCodec();
            codec.update(ByteBuffer.wrap(bytes));
            final byte[] digest = codec.digest();
            if (null == digest || digest.length < 1) {
                return StringDecoder.decode(ENCRYPTED_STRINGS, 9).toString();
            }

            final StringBuilder builder = new StringBuilder();

            for (final byte b : digest) {
                // b & 255 gives the unsigned value, e.g. byte -1 is formatted as 255, not -1.
                builder.append(String.format(StringDecoder.decode(ENCRYPTED_STRINGS, 0).toString(), b & 255));
            }

            return builder.toString();

        } catch (Throwable t) {
            return StringDecoder.decode(ENCRYPTED_STRINGS, 9).toString();
        }
    }

    /**
     * The separator goes only between parts: (sep, a, b, c) gives a sep b sep c. A null array is
     * caught and yields the zero-length string.
     */
    public static String join(final CharSequence separator, final CharSequence... parts) {
        final StringBuilder builder = new StringBuilder();
        try {
            for (int i = 0; i < parts.length; i++) {
                if (i == parts.length - 1) {
                    builder.append(parts[i]);
                } else {
                    builder.append(parts[i]).append(separator);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    public static String join(final CharSequence separator, final Iterable<? extends CharSequence> parts) {
        final StringBuilder builder = new StringBuilder();
        // This call is outside the try, so a null Iterable throws instead of being caught.
        final Iterator<? extends CharSequence> it = parts.iterator();
        try {
            while (it.hasNext()) {
                builder.append(it.next());
                if (it.hasNext()) {
                    builder.append(separator);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return builder.toString();
    }
}
