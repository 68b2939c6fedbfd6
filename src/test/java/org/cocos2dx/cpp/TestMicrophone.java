package org.cocos2dx.cpp;

import android.media.AudioRecord;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

/**
 * The microphone of the tests (robolectric.properties): it gives 16000 bytes a second of a tone,
 * as a device's 8 kHz 16-bit microphone does, counts what it gave, and can be made to refuse to
 * start or to fail while recording.
 */
@Implements(AudioRecord.class)
public class TestMicrophone {

    static volatile boolean broken;
    static volatile boolean failing;
    static final AtomicLong delivered = new AtomicLong();

    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
        return 640;
    }

    @Implementation
    protected int native_setup(Object record, Object attributes, int[] sampleRate, int channelMask, int channelIndexMask,
                               int format, int bufferSize, int[] session, Parcel source, long nativeRecord,
                               int sharedHistory, int halInputFlags) {
        return broken ? AudioRecord.ERROR : AudioRecord.SUCCESS;
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        return AudioRecord.SUCCESS;
    }

    @Implementation
    protected int native_read_in_byte_array(byte[] buf, int off, int size, boolean blocking) {
        LockSupport.parkNanos(size * 62_500L);
        if (failing) {
            LockSupport.parkNanos(200_000_000L);
            throw new IllegalStateException("microphone failed");
        }
        for (int i = off; i < off + size; i++) {
            buf[i] = (byte) (i % 32);
        }
        delivered.addAndGet(size);
        return size;
    }
}
