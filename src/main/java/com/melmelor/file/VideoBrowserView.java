/*
 * Plays one video inside a browser page and connects its play, pause, stop, restart, double-tap
 * and seek-bar controls to a VideoView. The video's state listener drives the UI. Play hides the
 * play button and preview and starts a 100 ms timer that copies position and duration into the
 * seek bar and time label. Pause, finish and prepare stop that timer. The constructor inflates,
 * binds views, then registers listeners, because the callbacks use the pause button and the other
 * bound views.
 */
package com.melmelor.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.optika.mobileview.R;
import com.melmelor.util.BackgroundExecutor;
import com.melmelor.util.JsonUtils;
import com.melmelor.util.Logger;
import com.melmelor.toupview.DecoderLib;
import com.melmelor.toupview.VideoView;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class VideoBrowserView extends ThumbnailView implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView timeText;

    private VideoView videoView;

    /**
     * Last visibility reported for the surrounding panel. onPlay applies it to the progress bar,
     * so a panel change made while the video was idle still takes effect when playback starts.
     */
    private int barVisibility = View.VISIBLE;
    /**
     * Duration as last read from the video view. It is refreshed on each progress tick and seek,
     * and onFinish uses it to fill the bar.
     */
    private int duration;

    /**
     * Repeating progress task. It is null until the first play, and a cancelled task is replaced
     * on the next start.
     */
    private ScheduledFuture<?> progressTask;
    private View processBar;
    private ImageView previewImage;

    DecoderLib.EmptyStateListener stateListener = new DecoderLib.EmptyStateListener() {

        @Override
        public void onPause() {
            setPlayButtonVisibility(View.VISIBLE);
            previewImage.setVisibility(View.INVISIBLE);
            cancelProgressTask();
        }

        @Override
        public void onPrepare() {
            reset();
        }

        @Override
        public void onError(String msg) {
            Logger.getInstance().log(msg);
        }

        @Override
        public void onPlay() {
            // GONE hides both the play button and the preview and marks the pause button
            // activated, so its next click pauses.
            setBarVisibility(View.GONE);
            startProgressTimer();
            setAutoBarVisible(barVisibility);
        }

        @Override
        public void onFinish() {
            // The bar is shown full and disabled for one second. Then reset rewinds to 0 and
            // enables it again.
            processBar.setEnabled(false);
            seekBar.setProgress(duration);
            cancelProgressTask();
            BackgroundExecutor.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reset();
                    processBar.setEnabled(true);
                }
            }, 1000);
        }
    };

    public VideoBrowserView(Context context) {
        super(context);

        View view = LayoutInflater.from(context).inflate(R.layout.lyt_browser_video, this, true);
        bindViews(view);
        setListener(view);
    }

    /**
     * cancel(true) may interrupt a running tick. isCancelled then turns true, so
     * startProgressTimer schedules a fresh task.
     */
    private void cancelProgressTask() {
        if (progressTask != null && !progressTask.isCancelled()) {
            progressTask.cancel(true);
        }
    }

    private void setProcessBarVisibility(int visibility) {
        processBar.setVisibility(visibility);
    }

    private void bindViews(View view) {
        videoView = view.findViewById(R.id.video_view);
        playButton = view.findViewById(R.id.btn_play);
        previewImage = view.findViewById(R.id.img_preview);
        processBar = view.findViewById(R.id.process_bar);
        seekBar = view.findViewById(R.id.seek_progress);
        timeText = view.findViewById(R.id.currentTime);
    }

    private void reset() {
        cancelProgressTask();
        setBarVisibility(View.VISIBLE);
        seekTo(0);
    }

    /**
     * Runs on the executor on each tick, and the label update is posted to the UI thread.
     */
    private void updateProgress() {
        int position = videoView.getPos();
        duration = videoView.getDuration();
        seekBar.setMax(duration);
        seekBar.setProgress(position);

        BackgroundExecutor.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                timeText.setText(JsonUtils.Formatter.formatTime(position) + "/" + JsonUtils.Formatter.formatTime(duration));
            }
        });
    }

    private void startProgressTimer() {
        // This guard keeps repeated onPlay calls from stacking several timers.
        if (progressTask == null || progressTask.isCancelled()) {
            progressTask = BackgroundExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    updateProgress();
                }
            }, 0, 100, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The duration is read again before the bar's max is set, so a seek made before the first tick
     * is still scaled; reset rewinds through this with 0.
     */
    private void seekTo(int pos) {
        duration = videoView.getDuration();
        seekBar.setMax(duration);
        seekBar.setProgress(pos);
        videoView.seekTo(pos);
        timeText.setText(JsonUtils.Formatter.formatTime(pos) + "/" + JsonUtils.Formatter.formatTime(duration));
    }

    private void setPlayButtonVisibility(int visibility) {
        playButton.setVisibility(visibility);
        // A hidden play button means the video is playing, so the pause button is activated and
        // onClick pauses; a visible play button clears the flag and the click plays.
        pauseButton.setActivated(visibility != View.VISIBLE);
    }

    private void setBarVisibility(int visibility) {
        setPlayButtonVisibility(visibility);
        previewImage.setVisibility(visibility);
    }

    private void setAutoBarVisible(int value) {

        setProcessBarVisibility(value);
    }

    /**
     * Must run after bindViews, since playButton and videoView are used here. pauseButton is only
     * bound here, before the listener that can call setPlayButtonVisibility is registered.
     */
    private void setListener(View view) {
        pauseButton = (ImageButton) view.findViewById(R.id.pause);
        pauseButton.setOnClickListener(this);
        view.findViewById(R.id.stop).setOnClickListener(this);
        view.findViewById(R.id.restart).setOnClickListener(this);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                videoView.play();
            }
        });
        videoView.setOnVideoStateChangeListener(stateListener);
        seekBar.setOnSeekBarChangeListener(this);
    }

    public void stopPlayback() {
        cancelProgressTask();
        videoView.release();
        setAutoBarVisible(INVISIBLE);
        playButton.setVisibility(INVISIBLE);
    }

    @Override
    protected void onRelease() {
        stopPlayback();
    }

    @Override
    public boolean handleHorizontalDrag(float distance, MotionEvent event) {
        // Drags that start on the visible progress bar are left to the bar
        int[] at = new int[2];
        getLocationOnScreen(at);
        // Example: the view top is at screen y 200, height 1000, with a bar 100 high. rawY 1150
        // gives 950, which is not under 900, so this returns false and the bar keeps the drag.
        // rawY 900 gives 700, so it returns true.
        return processBar.getVisibility() != View.VISIBLE || event.getRawY() - at[1] < getHeight() - processBar.getHeight();
    }

    @Override
    public void onDoubleTap() {
        if (videoView.isPlaying()) {
            videoView.pause();
        } else {
            videoView.play();
        }
    }

    @Override
    public void onPanelVisibilityChanged(int visibility) {
        barVisibility = visibility;
        // The visibility is always stored, but it is applied now only after playback has started.
        if (videoView.isStarted()) {
            setAutoBarVisible(visibility);
        }
    }

    @Override
    protected void onReset() {
        setBarVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.pause) {
            if (pauseButton.isActivated()) {
                videoView.pause();
            } else {
                videoView.play();
            }
        } else if (id == R.id.stop) {
            videoView.stop();
        } else if (id == R.id.restart) {
            videoView.restart();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek. The timer's own setProgress calls report fromUser false, so they
        // never seek the video.
        if (fromUser) {
            seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Playback pauses while the thumb is held and plays again on release.
        videoView.pause();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        videoView.play();
    }

    @Override
    public void setItem(FileManager.FileItem item) {
        super.setItem(item);
        videoView.setVideoPath(item.getPath());
    }

    @Override
    public void setThumbnail(Bitmap bitmap) {
        previewImage.setImageBitmap(bitmap);
        previewImage.setVisibility(VISIBLE);
    }

}
