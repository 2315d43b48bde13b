/*
 * Shows a video by asking DecoderLib for a Bitmap at a position and drawing it letterboxed in
 * onDraw. Playback is driven by a main-thread Runnable that derives the position from the uptime
 * clock minus playStart. It decodes that frame and reposts itself after the decoder's frame
 * interval until the position reaches the duration. play, pause and seekTo keep position and
 * playStart consistent, so getPos gives one clock whether playing or paused. release drops the
 * decoder and resets this state, and setVideoPath calls it first.
 */
package com.melmelor.toupview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plays a video through DecoderLib: the frame for the current position is drawn fitted and
 * centred. Positions are in ms; the state callbacks arrive on the main thread.
 */
public class VideoView extends View {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept non-null, because setOnVideoStateChangeListener replaces null with an
     * EmptyStateListener; callers of listener therefore need no null checks.
     */
    private DecoderLib.EmptyStateListener listener = new DecoderLib.EmptyStateListener();
    private DecoderLib decoder;
    private Bitmap frame;
    private volatile int position;
    private volatile int duration;
    private volatile boolean playing;
    /**
     * The uptime at which position 0 would have played. E.g. play at position 3000 when uptime is
     * 10000 gives 7000, and at uptime 12500 getPos returns 5500.
     */
    private volatile long playStart;
    private boolean started;
    private final RectF dst = new RectF();

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (!playing || decoder == null) return;
            int pos = getPos();
            // Reaching the end pins position to duration and stops without reposting; the next
            // play then restarts from 0.
            if (pos >= duration) {
                playing = false;
                position = duration;
                listener.onFinish();
                return;
            }
            position = pos;
            showFrame(pos);
            // The next position still comes from the clock, so a late tick skips frames rather
            // than slowing the video.
            handler.postDelayed(this, decoder.getFrameInterval());
        }
    };

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnVideoStateChangeListener(DecoderLib.EmptyStateListener l) {
        listener = l != null ? l : new DecoderLib.EmptyStateListener();
    }

    /** Opens the file; onPrepare follows on the main thread, or onError if it cannot be read. */
    public void setVideoPath(String path) {
        release();
        try {
            final DecoderLib d = new DecoderLib(path);
            decoder = d;
            duration = d.getDuration();
            showFrame(0);
            // Posted so that onPrepare arrives on the main thread. The identity check drops the
            // callback if release or another setVideoPath has replaced the decoder in the
            // meantime.
            handler.post(() -> {
                if (decoder == d) listener.onPrepare();
            });
        } catch (Exception e) {
            final String msg = "cannot open video " + path + ": " + e.getMessage();
            handler.post(() -> listener.onError(msg));
        }
    }

    public void play() {
        if (decoder == null) return;
        if (position >= duration) position = 0;
        playStart = SystemClock.uptimeMillis() - position;
        playing = true;
        started = true;
        // Removing first keeps at most one ticker queued when play is called while already
        // playing.
        handler.removeCallbacks(ticker);
        handler.post(ticker);
        listener.onPlay();
    }

    public void pause() {
        if (decoder == null) return;
        // The position is frozen from the clock before playing goes false, because getPos returns
        // the stored position from then on.
        position = getPos();
        playing = false;
        handler.removeCallbacks(ticker);
        listener.onPause();
    }

    /** Stops and rewinds to the first frame; reported as onPrepare. */
    public void stop() {
        if (decoder == null) return;
        playing = false;
        started = false;
        handler.removeCallbacks(ticker);
        position = 0;
        showFrame(0);
        listener.onPrepare();
    }

    public void restart() {
        if (decoder == null) return;
        position = 0;
        play();
    }

    public void release() {
        playing = false;
        started = false;
        handler.removeCallbacks(ticker);
        if (decoder != null) decoder.close();
        decoder = null;
        frame = null;
        position = 0;
        duration = 0;
        invalidate();
    }

    public void seekTo(int pos) {
        if (decoder == null) return;
        // Clamped to 0..duration; e.g. seekTo(-5) shows frame 0.
        pos = Math.max(0, Math.min(duration, pos));
        position = pos;
        // Resetting playStart makes a playing video carry on from the new position.
        playStart = SystemClock.uptimeMillis() - pos;
        showFrame(pos);
    }

    public int getPos() {
        if (!playing) return position;
        return (int) Math.min(duration, SystemClock.uptimeMillis() - playStart);
    }

    public int getDuration() {
        return duration;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isStarted() {
        return started;
    }

    private void showFrame(int pos) {
        try {
            // If decoding fails, the previous frame stays and onError is reported; the view is
            // invalidated either way.
            frame = decoder.decodeFrame(pos);
        } catch (Exception e) {
            listener.onError(e.getMessage());
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Zero-sized frames are skipped, which also keeps the divisions below away from zero.
        if (frame == null || frame.getWidth() == 0 || frame.getHeight() == 0) return;
        // The smaller ratio fits the frame inside the view: e.g. 1920x1080 in 1000x1000 scales by
        // about 0.521 to 1000x562.5, leaving 218.75 px bands above and below.
        float scale = Math.min(getWidth() / (float) frame.getWidth(), getHeight() / (float) frame.getHeight());
        float w = frame.getWidth() * scale, h = frame.getHeight() * scale;
        dst.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        canvas.drawBitmap(frame, null, dst, null);
    }
}
