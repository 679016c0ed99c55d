// Stand-in for the recorder maker's P2P SDK (not served): the fixed-size records TankSession reads.
package com.sdk.interfance;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class SDKDefs {
    static ByteBuffer record(byte[] data, int offset, int size) throws IOException {
        if (data == null || data.length < offset + size)
            throw new IOException("record too short");
        return ByteBuffer.wrap(data, offset, size).order(ByteOrder.LITTLE_ENDIAN);
    }

    public static final class DD_DATE_TIME_CONFIG {
        public int timeZone;

        public static int GetStructSize() {
            return 4;
        }

        public static DD_DATE_TIME_CONFIG deserialize(byte[] data, int offset) throws IOException {
            DD_DATE_TIME_CONFIG config = new DD_DATE_TIME_CONFIG();
            config.timeZone = record(data, offset, GetStructSize()).getInt();
            return config;
        }
    }

    public static final class DD_DAYLIGHT_INFO {
        public int enable;

        public static int GetStructSize() {
            return 4;
        }

        public static DD_DAYLIGHT_INFO deserialize(byte[] data, int offset) throws IOException {
            DD_DAYLIGHT_INFO info = new DD_DAYLIGHT_INFO();
            info.enable = record(data, offset, GetStructSize()).getInt();
            return info;
        }
    }

    public static final class NET_SDK_CH_DEVICE_STATUS {
        static final int NAME_LEN = 64;

        public int channel;
        public byte[] name;

        public static int GetStructSize() {
            return 4 + NAME_LEN;
        }

        public static NET_SDK_CH_DEVICE_STATUS deserialize(byte[] data, int offset) throws IOException {
            ByteBuffer buf = record(data, offset, GetStructSize());
            NET_SDK_CH_DEVICE_STATUS status = new NET_SDK_CH_DEVICE_STATUS();
            status.channel = buf.getInt();
            byte[] raw = new byte[NAME_LEN];
            buf.get(raw);
            int len = 0;
            while (len < NAME_LEN && raw[len] != 0)
                len++;
            status.name = java.util.Arrays.copyOf(raw, len);
            return status;
        }
    }
}
