/*
 * Plays short bundled sounds one at a time through a single shared MediaPlayer. A request that
 * arrives while a sound is playing goes to the tail of a queue. When playback completes, the
 * completion listener either resets the player and plays the queue head, or releases the player
 * once the queue is empty so that the next request builds a fresh one. For example, TIMER_TICK
 * requested during SHUTTER waits, then starts as soon as SHUTTER ends.
 */
package com.zentetor.monarch.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.zentetor.flirone.sdk.log.Logme;
import com.zentetor.monarch.R;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Sound play manager
 */
public class SoundsManager
{
    private static final String TAG = SoundsManager.class.getSimpleName();

    private static SoundsManager mInstance;

    /**
     * Null until the first playSound and again after the queue drains; getPlayerInstance rebuilds
     * it on demand.
     */
    private MediaPlayer mMediaPlayer;
    private Context mContext;
    /**
     * Sounds waiting while another one plays, in first-in first-out order: add appends at the tail
     * and poll takes the head.
     */
    private Deque<SoundType> mMediaList;

    private SoundsManager(Context context)
    {
        mContext = context;
        mMediaList = new ArrayDeque<>();
    }

    /**
     * Process-wide singleton; the context passed on the first call is kept and contexts passed
     * later are ignored.
     */
    public static SoundsManager getInstance(Context context)
    {
        if (mInstance == null)
        {
            mInstance = new SoundsManager(context);
        }
        return mInstance;
    }

    /**
     * Sounds that can be played
     */
    public enum SoundType
    {
        SHUTTER(R.raw.camera_shutter),
        VIDEO_START(R.raw.camera_video_start),
        VIDEO_STOP(R.raw.camera_video_stop),
        NUC_WANTED(R.raw.nuc_wanted),
        NUC_STARTED(R.raw.nuc_started),
        NUC_COMPLETE(R.raw.nuc_complete),
        TIMER_TICK(R.raw.timer_increment),
        TIMER_DONE(R.raw.timer_final_second);

        private int resource;

        SoundType(int resource)
        {
            this.resource = resource;
        }
    }

    private void getPlayerInstance()
    {
        if (mMediaPlayer == null)
        {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setVolume(0.8f, 0.8f);
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    if (mMediaList.isEmpty())
                    {
                        mMediaPlayer.release();
                        mMediaPlayer = null;
                    }
                    else
                    {
                        // Reset puts the player back in its idle state, which setDataSource needs
                        // before the next sound can be loaded.
                        mMediaPlayer.reset();
                        playSound(mMediaList.poll());
                    }
                }
            });
        }
    }

    /**
     * Play a sound
     * @param type Sound to play
     */
    public void playSound(SoundType type)
    {
        getPlayerInstance();

        if (mMediaPlayer.isPlaying())
        {
            mMediaList.add(type);
        }
        else
        {
            try
            {
                AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(type.resource);
                mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            }
            catch (Exception ex)
            {
                Logme.w(TAG, "IOException: " + ex.getMessage());
            }
        }
    }
}
