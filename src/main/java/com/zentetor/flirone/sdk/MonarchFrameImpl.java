package com.zentetor.flirone.sdk;

import com.zentetor.flirone.sdk.device.Frame;
import com.zentetor.flirone.sdk.device.FrameFormat;

import java.util.EnumMap;
import java.util.Map;

/**
 * One frame of the ring in DeviceConnection. Filled on the native frame thread and read on the
 * main thread, so access is synchronized.
 */
final class MonarchFrameImpl implements Frame {
    private final Map<FrameFormat, Object> mData = new EnumMap<>(FrameFormat.class);

    synchronized void setFrameData(FrameFormat format, Object data) {
        mData.put(format, data);
    }

    @Override
    public synchronized Object getFrameData(FrameFormat format) {
        return mData.get(format);
    }
}
