// Stand-in for the recorder maker's P2P SDK (not served): the device information record.
package com.sdk.interfance;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class NET_SDK_DEVICEINFO {
    static final int SIZE = 4;

    public int videoInputNum;

    public static NET_SDK_DEVICEINFO deserialize(byte[] data, int offset) throws IOException {
        if (data == null || data.length < offset + SIZE)
            throw new IOException("device info too short");
        NET_SDK_DEVICEINFO info = new NET_SDK_DEVICEINFO();
        info.videoInputNum = ByteBuffer.wrap(data, offset, SIZE).order(ByteOrder.LITTLE_ENDIAN).getInt();
        return info;
    }
}
