/*
 * Records a stream of bitmaps, plus optional microphone sound, into one MP4 file. The caller calls
 * start, then addBitmap for each frame, then stop; addBitmap copies the pixels and queues them
 * with a timestamp. The worker thread in run prepares the encoders and muxer, then loops: it polls
 * the queue, converts each frame to YUV for the video encoder, and calls pump, which feeds audio
 * and drains both encoders into the muxer. The END sample closes the video input. The muxer starts
 * once every track's format is known. On failure, or when no video sample was written, the file is
 * deleted before the error callback.
 */
package com.zentetor.monarch.media;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zentetor.monarch.camera.ModuleError;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Encodes the bitmaps to H.264 (and the microphone to AAC) in an MP4 file with MediaCodec and
 * MediaMuxer. The encoding runs on a worker thread; the callbacks are posted to the main thread.
 */
class SurfaceRecorder implements Recorder, Runnable {

    private static final String TAG = SurfaceRecorder.class.getSimpleName();
    private static final String VIDEO_MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final String AUDIO_MIME = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final int SEMI_PLANAR = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    private static final int PLANAR = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
    /**
     * How long to wait for a queued frame or a codec buffer: 10 ms.
     */
    private static final long TIMEOUT_US = 10000;
    /**
     * 2048 bytes of 16-bit mono PCM, about 23 ms of sound per read.
     */
    private static final int AUDIO_CHUNK_BYTES = 2048;
    /**
     * A failure with less free space than this on the file's volume is reported as a full disk.
     */
    private static final long LOW_SPACE_BYTES = 1024 * 1024;

    /**
     * Queued by stop() after the last frame.
     */
    private static final Sample END = new Sample(null, 0);

    private static final class Sample {
        final int[] pixels;
        final long ptsUs;

        Sample(int[] pixels, long ptsUs) {
            this.pixels = pixels;
            this.ptsUs = ptsUs;
        }
    }

    private final String mPath;
    private final int mWidth;
    private final int mHeight;
    private final boolean mAudio;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final LinkedBlockingQueue<Sample> mQueue = new LinkedBlockingQueue<>();
    private RecorderCallback mCallback;
    /**
     * Volatile because start and stop write it on the caller's thread, while addBitmap and
     * isRecording read it.
     */
    private volatile boolean mRecording;
    /**
     * Used for fixed-rate timestamps, and rounded into the encoder's frame-rate key.
     */
    private double mFrameRate;
    private boolean mFixedFrameRate;
    /**
     * The base instant for timestamps taken from the clock when the rate is not fixed.
     */
    private long mStartNanos;
    /**
     * Counts the frames accepted by addBitmap; fixed-rate timestamps are computed from it.
     */
    private long mFrameCount;

    // Used on the worker thread only.
    private MediaMuxer mMuxer;
    private MediaCodec mVideoCodec;
    private MediaCodec mAudioCodec;
    private AudioRecord mAudioRecord;
    private final MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();
    /**
     * True when the encoder is fed planar YUV (separate U and V planes) instead of semi-planar
     * YUV.
     */
    private boolean mPlanar;
    /**
     * One reused YUV 4:2:0 buffer: width*height luma bytes plus a quarter of that for each of U
     * and V. For example, 320x240 gives 76800 + 2*19200 = 115200 bytes.
     */
    private byte[] mYuv;
    /**
     * Stays -1 until the codec reports its output format and the track is added.
     */
    private int mVideoTrack = -1;
    private int mAudioTrack = -1;
    private boolean mMuxerStarted;
    /**
     * Set once END reaches the video encoder. From then on drain runs even before the muxer has
     * started, and the audio input sends its end-of-stream.
     */
    private boolean mEnding;
    private boolean mVideoDone;
    /**
     * The audio end-of-stream buffer has been queued; mAudioDone waits for it to come out of the
     * encoder.
     */
    private boolean mAudioEnded;
    private boolean mAudioDone;
    /**
     * PCM bytes sent to the audio encoder so far; audio timestamps are derived from this count.
     */
    private long mAudioBytes;
    /**
     * Video samples written to the muxer; if this is still zero at the end, the recording counts
     * as an error.
     */
    private int mFramesWritten;

    SurfaceRecorder(String path, int width, int height, double frameRate, boolean audio) {
        mPath = path;
        mWidth = width;
        mHeight = height;
        mFrameRate = frameRate;
        mAudio = audio;
    }

    @Override
    public void setCallback(RecorderCallback callback) {
        mCallback = callback;
    }

    @Override
    public void setFixedFrameRate(boolean isFixedFrameRate, double value) {
        mFixedFrameRate = isFixedFrameRate;
        // With a variable rate, the rate given earlier stays as the encoder's nominal frame rate.
        if (isFixedFrameRate) {
            mFrameRate = value;
        }
    }

    @Override
    public void start() {
        mRecording = true;
        // Timestamps are measured from this instant, so the first frame lands near zero.
        mStartNanos = System.nanoTime();
        new Thread(this, TAG).start();
    }

    @Override
    public void stop() {
        mRecording = false;
        // END is queued behind every frame queued so far, so the worker encodes all of them before
        // ending.
        mQueue.add(END);
    }

    @Override
    public boolean isRecording() {
        return mRecording;
    }

    /**
     * Copies the pixels at once, as the caller reuses the bitmap for the next frame.
     */
    @Override
    public void addBitmap(Bitmap bitmap) {
        if (!mRecording) {
            return;
        }
        // A fresh array for each frame, since earlier frames may still be waiting in the queue.
        int[] pixels = new int[mWidth * mHeight];
        bitmap.getPixels(pixels, 0, mWidth, 0, 0, mWidth, mHeight);
        // Fixed rate: frame 30 at 15 fps gives 30*1000000/15 = 2000000 us. Otherwise the elapsed
        // nanoseconds divided by 1000 give microseconds.
        long ptsUs = mFixedFrameRate ? (long) (mFrameCount * 1000000 / mFrameRate)
                : (System.nanoTime() - mStartNanos) / 1000;
        mFrameCount++;
        mQueue.add(new Sample(pixels, ptsUs));
    }

    @Override
    public void run() {
        ModuleError error = null;
        try {
            prepare();
            // onRecorderStarted is posted only after prepare succeeds; a failed prepare goes
            // straight to the error path.
            post(null, false);
            while (!mVideoDone || !mAudioDone) {
                // With a microphone the poll does not wait, so audio keeps being read between
                // frames; without one it blocks for up to TIMEOUT_US.
                Sample sample = mQueue.poll(mAudioRecord != null ? 0 : TIMEOUT_US, TimeUnit.MICROSECONDS);
                if (sample != null) {
                    encodeFrame(sample);
                }
                // pump runs on every pass, with or without a frame, so encoded output keeps moving
                // and each end-of-stream is noticed.
                pump();
            }
            if (mMuxerStarted) {
                // The muxer is stopped only if it started; one that never got all its tracks is
                // only released.
                mMuxer.stop();
            }
        } catch (Exception e) {
            Log.e(TAG, "Recording failed", e);
            File dir = new File(mPath).getAbsoluteFile().getParentFile();
            error = dir.exists() && dir.getUsableSpace() < LOW_SPACE_BYTES
                    ? ModuleError.INSUFFICIENT_STORAGE : ModuleError.GENERAL;
        }
        // Release runs on every path, before the file is deleted and before the callback is
        // posted.
        release();
        // A run that wrote no video sample counts as failed, e.g. when stop comes before the first
        // frame.
        if (error == null && mFramesWritten == 0) {
            error = ModuleError.GENERAL;
        }
        if (error != null) {
            new File(mPath).delete();
        }
        post(error, true);
    }

    /**
     * Picks the first encoder for each type, chooses the video input color format, and starts the
     * codecs, the muxer and, with audio, the microphone; any failure throws into run.
     */
    private void prepare() throws IOException {
        MediaCodecInfo info = findEncoder(VIDEO_MIME);
        boolean semiPlanar = false;
        for (int color : info.getCapabilitiesForType(VIDEO_MIME).colorFormats) {
            semiPlanar |= color == SEMI_PLANAR;
            mPlanar |= color == PLANAR;
        }
        // Semi-planar wins when both formats are listed; planar is used only when it is listed
        // without semi-planar. If neither is listed, the format still asks for semi-planar.
        mPlanar &= !semiPlanar;
        mYuv = new byte[mWidth * mHeight * 3 / 2];

        MediaFormat format = MediaFormat.createVideoFormat(VIDEO_MIME, mWidth, mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, mPlanar ? PLANAR : SEMI_PLANAR);
        // Eight bits per pixel per second, e.g. 320x240 gives 614400 bps.
        format.setInteger(MediaFormat.KEY_BIT_RATE, mWidth * mHeight * 8);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, (int) Math.round(mFrameRate));
        // Asks for a key frame every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        mVideoCodec = MediaCodec.createByCodecName(info.getName());
        mVideoCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mVideoCodec.start();
        mMuxer = new MediaMuxer(mPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        // Without audio, the audio side counts as done from the start, so the loop ends on video
        // alone.
        mAudioDone = !mAudio;
        if (mAudio) {
            // Mono AAC-LC at 64 kbps.
            MediaFormat audio = MediaFormat.createAudioFormat(AUDIO_MIME, AUDIO_SAMPLE_RATE_HZ, 1);
            audio.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            audio.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
            mAudioCodec = MediaCodec.createByCodecName(findEncoder(AUDIO_MIME).getName());
            mAudioCodec.configure(audio, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mAudioCodec.start();
            int size = AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE_HZ,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, AUDIO_SAMPLE_RATE_HZ,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(size, AUDIO_CHUNK_BYTES) * 4);
            mAudioRecord.startRecording();
        }
    }

    private static MediaCodecInfo findEncoder(String mime) throws IOException {
        // The first encoder in the regular codec list that supports the type wins.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder() && Arrays.asList(info.getSupportedTypes()).contains(mime)) {
                return info;
            }
        }
        throw new IOException("No encoder for " + mime);
    }

    /**
     * Queues one frame as YUV 4:2:0 (BT.601), or the end of the stream for END.
     */
    private void encodeFrame(Sample sample) {
        int index;
        // While no input buffer is free, pump drains output so the encoder can free one.
        while ((index = mVideoCodec.dequeueInputBuffer(TIMEOUT_US)) < 0) {
            pump();
        }
        ByteBuffer buffer = mVideoCodec.getInputBuffer(index);
        if (sample == END) {
            mEnding = true;
            // END carries no data, only the end-of-stream flag.
            mVideoCodec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return;
        }
        int[] argb = sample.pixels;
        int frame = mWidth * mHeight;
        // U starts right after the luma plane; for planar input, V starts a quarter frame later.
        // For a 4x2 frame: Y at 0..7, U at 8..9, V at 10..11. Semi-planar interleaves Cb and Cr
        // from uv.
        int uv = frame;
        int v = frame + frame / 4;
        for (int y = 0, i = 0; y < mHeight; y++) {
            for (int x = 0; x < mWidth; x++, i++) {
                int r = (argb[i] >> 16) & 0xff;
                int g = (argb[i] >> 8) & 0xff;
                int b = argb[i] & 0xff;
                // Integer BT.601 studio-range luma. White (255,255,255) gives
                // ((220*255+128)>>8)+16 = 219+16 = 235.
                mYuv[i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma is taken from the top-left pixel of each 2x2 block, with no averaging.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    // Gray input gives 128 here, e.g. white: ((0+128)>>8)+128 = 128.
                    byte cb = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    byte cr = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    mYuv[uv++] = cb;
                    // For planar input Cr goes into the V plane; for semi-planar it follows its Cb
                    // in the same plane.
                    mYuv[mPlanar ? v++ : uv++] = cr;
                }
            }
        }
        // clear resets the position so that put writes from the start of the input buffer.
        buffer.clear();
        buffer.put(mYuv);
        mVideoCodec.queueInputBuffer(index, 0, mYuv.length, sample.ptsUs, 0);
    }

    /**
     * Feeds the microphone to the audio encoder and writes what both encoders have ready.
     */
    private void pump() {
        // The audio side runs only with a microphone, and only until its end-of-stream has come
        // out of the encoder.
        if (mAudioRecord != null && !mAudioDone) {
            int index = mAudioEnded ? -1 : mAudioCodec.dequeueInputBuffer(0);
            if (index >= 0) {
                ByteBuffer buffer = mAudioCodec.getInputBuffer(index);
                // Once ending, an empty buffer carries the end-of-stream flag instead of more
                // sound; otherwise at most 2048 bytes are read.
                int read = mEnding ? 0 : mAudioRecord.read(buffer, Math.min(buffer.capacity(), AUDIO_CHUNK_BYTES));
                // A negative read, which is an AudioRecord error code, is queued as an empty
                // buffer.
                read = Math.max(read, 0);
                // 16-bit mono is 2 bytes per sample, so at R Hz, 2R bytes are one second; e.g. 2R
                // bytes sent gives 1000000 us.
                long ptsUs = mAudioBytes * 1000000 / (2 * AUDIO_SAMPLE_RATE_HZ);
                mAudioBytes += read;
                mAudioCodec.queueInputBuffer(index, 0, read, ptsUs,
                        mEnding ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                // Once the end-of-stream buffer is queued, no more audio input is dequeued.
                mAudioEnded = mEnding;
            }
            // On each pump audio is drained before video.
            drain(mAudioCodec);
        }
        drain(mVideoCodec);
    }

    private void drain(MediaCodec codec) {
        boolean video = codec == mVideoCodec;
        // Until the muxer has all its tracks, the output waits in the encoder.
        while (mMuxerStarted || mEnding || (video ? mVideoTrack : mAudioTrack) < 0) {
            // A codec that already has its track, while the muxer waits for the other track, is
            // not drained here.
            int index = codec.dequeueOutputBuffer(mInfo, 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // A codec reports its format before its first data output, so each track is added
                // once.
                int track = mMuxer.addTrack(codec.getOutputFormat());
                if (video) {
                    mVideoTrack = track;
                } else {
                    mAudioTrack = track;
                }
                // The muxer starts once video, and audio if it is recorded, both have tracks.
                if (mVideoTrack >= 0 && (mAudioCodec == null || mAudioTrack >= 0)) {
                    mMuxer.start();
                    mMuxerStarted = true;
                }
            } else if (index >= 0) {
                // Codec config data already went to the muxer with the output format.
                if (mMuxerStarted && mInfo.size > 0
                        && (mInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    // A sample that arrives while ending, before the muxer has started, is
                    // released without being written.
                    mMuxer.writeSampleData(video ? mVideoTrack : mAudioTrack,
                            codec.getOutputBuffer(index), mInfo);
                    if (video) {
                        mFramesWritten++;
                    }
                }
                codec.releaseOutputBuffer(index, false);
                // End-of-stream marks this codec done and stops draining it.
                if ((mInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (video) {
                        mVideoDone = true;
                    } else {
                        mAudioDone = true;
                    }
                    return;
                }
            } else {
                // No output is ready yet, or another info code came: stop here and try again on
                // the next pump.
                return;
            }
        }
    }

    /**
     * The null checks let release follow a prepare that failed partway.
     */
    private void release() {
        if (mAudioRecord != null) {
            mAudioRecord.release();
        }
        for (MediaCodec codec : new MediaCodec[]{mVideoCodec, mAudioCodec}) {
            if (codec != null) {
                codec.release();
            }
        }
        if (mMuxer != null) {
            mMuxer.release();
        }
    }

    /**
     * Posts onRecorderStarted, or at the end onRecorderCompleted or onRecorderError(error).
     */
    private void post(final ModuleError error, final boolean end) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The check runs when the message runs, so a callback cleared in the meantime gets
                // nothing.
                if (mCallback == null) {
                    return;
                }
                if (error != null) {
                    mCallback.onRecorderError(error);
                } else if (end) {
                    mCallback.onRecorderCompleted();
                } else {
                    mCallback.onRecorderStarted();
                }
            }
        });
    }
}
