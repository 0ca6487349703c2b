package com.dx.mobile.risk.util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ByteBufferCodec {
    private final MessageDigest md;

    public ByteBufferCodec() throws NoSuchAlgorithmException {
        md = MessageDigest.getInstance("MD5");
    }

    public void update(ByteBuffer buffer) {
        md.update(buffer);
    }

    public byte[] digest() {
        return md.digest();
    }
}
