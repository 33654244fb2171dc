/*
 * A view that pairs a VideoView with a RangeSeekBarView, whose start and end are fractions from 0
 * to 1 of the video. getStartMs and getEndMs turn them into milliseconds using durationMs, read
 * once from the MP4 header in setVideoURI. A tap plays from the chosen start, and the stopAtEnd
 * runnable pauses playback at the chosen end. setMaxDuration may come before or after setVideoURI,
 * since both call applyRangeLimits. Save runs trimVideo on a new thread and reports back on the
 * main thread through mainHandler.
 */
package com.tordaren.videotrimmer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.tordaren.ridersapp.R;
import com.tordaren.videotrimmer.interfaces.OnTrimVideoListener;
import com.tordaren.videotrimmer.view.RangeSeekBarView;

import org.mp4parser.Container;
import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.muxer.tracks.ClippedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Plays an MP4 video and lets the user choose a part of it on a RangeSeekBarView (at most
 * setMaxDuration seconds). Save cuts that part into a new MP4 in the external cache, without
 * re-encoding (mp4parser), and calls onTrimFinished with its file: Uri; Cancel calls
 * onTrimCancelled. The cut starts at the key frame at or before the chosen start.
 */
public class DeepVideoTrimmer extends FrameLayout {

    private final VideoView videoView;
    private final RangeSeekBarView rangeSeekBar;
    private final TextView textSize;
    private final TextView textTimeSelection;
    private final Button saveButton;
    /**
     * Bound to the main looper, so posts from the trim thread and stopAtEnd run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself with the time still left, because playback can lag behind the delay. Example:
     * end 8000 ms, position 7950 ms, so it checks again in 50 ms.
     */
    private final Runnable stopAtEnd = new Runnable() {
        @Override
        public void run() {
            if (!videoView.isPlaying()) {
                return;
            }
            long left = getEndMs() - videoView.getCurrentPosition();
            if (left <= 0) {
                videoView.pause();
            } else {
                mainHandler.postDelayed(this, left);
            }
        }
    };

    private Uri videoUri;
    /**
     * In seconds; 0 leaves the selection length unlimited.
     */
    private int maxDuration;
    /**
     * Stays 0 until setVideoURI, or when the file is no MP4. Then range limits are skipped and
     * start and end both read 0 ms.
     */
    private long durationMs;
    private OnTrimVideoListener onTrimVideoListener;

    public DeepVideoTrimmer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DeepVideoTrimmer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_deep_video_trimmer, this, true);
        videoView = findViewById(R.id.trimmer_video_view);
        rangeSeekBar = findViewById(R.id.timeLineBar);
        textSize = findViewById(R.id.textSize);
        textTimeSelection = findViewById(R.id.textTimeSelection);
        saveButton = findViewById(R.id.trimmer_save_button);

        rangeSeekBar.setOnRangeSeekBarListener(new RangeSeekBarView.OnRangeSeekBarListener() {
            @Override
            public void onRangeChanged(RangeSeekBarView view, float start, float end) {
                // A range change pauses playback and seeks to the new start, so the preview shows
                // the first chosen frame.
                showSelection();
                videoView.pause();
                videoView.seekTo((int) getStartMs());
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Seeking once prepared makes the first visible frame the chosen start.
                videoView.seekTo((int) getStartMs());
            }
        });
        // A tap plays the chosen part from its start, or pauses.
        videoView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    if (videoView.isPlaying()) {
                        videoView.pause();
                    } else {
                        // Example: range 2000 to 8000 ms and position 9000 ms restarts at 2000,
                        // and stopAtEnd is posted after 6000 ms.
                        long from = videoView.getCurrentPosition();
                        if (from < getStartMs() || from >= getEndMs()) {
                            from = getStartMs();
                            videoView.seekTo((int) getStartMs());
                        }
                        videoView.start();
                        // Removing any earlier stop keeps only one pending stop.
                        mainHandler.removeCallbacks(stopAtEnd);
                        mainHandler.postDelayed(stopAtEnd, getEndMs() - from);
                    }
                }
                // Consuming every touch, including ACTION_DOWN, is what lets ACTION_UP reach this
                // listener.
                return true;
            }
        });
        findViewById(R.id.trimmer_cancel_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                videoView.pause();
                if (onTrimVideoListener != null) {
                    onTrimVideoListener.onTrimCancelled();
                }
            }
        });
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                trim();
            }
        });
    }

    /** The longest part that can be chosen, in seconds. */
    public void setMaxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
        applyRangeLimits();
    }

    public void setOnTrimVideoListener(OnTrimVideoListener onTrimVideoListener) {
        this.onTrimVideoListener = onTrimVideoListener;
    }

    /** A file: Uri or a Uri of a plain path. */
    public void setVideoURI(Uri videoUri) {
        this.videoUri = videoUri;
        // The Uri's path is read as a file path for the size, the duration and later the trim.
        File videoFile = new File(videoUri.getPath());
        videoView.setVideoURI(videoUri);
        // Size in MiB; for example 5242880 bytes gives 5.0.
        textSize.setText(getContext().getString(R.string.trimmer_file_size,
                videoFile.length() / (1024f * 1024f)));
        durationMs = readDurationMs(videoFile);
        // Reset to the full video before the limits apply.
        rangeSeekBar.setRange(0f, 1f);
        applyRangeLimits();
        showSelection();
    }

    /** Stops the playback. */
    public void destroy() {
        // Removing the pending stop first keeps it from running after playback is stopped.
        mainHandler.removeCallbacks(stopAtEnd);
        videoView.stopPlayback();
    }

    private void applyRangeLimits() {
        if (durationMs <= 0) {
            return;
        }
        if (maxDuration > 0) {
            // Example: maxDuration 30 on a 60000 ms video allows 0.5 of the bar; on a 20000 ms
            // video 1.5 is capped to 1.
            rangeSeekBar.setMaxRange(Math.min(1f, maxDuration * 1000f / durationMs));
        }
        // The selection spans at least one second; for example 1000/60000 is about 0.0167, and a
        // video under a second must be chosen whole.
        rangeSeekBar.setMinRange(Math.min(1f, 1000f / durationMs));
    }

    private long getStartMs() {
        // The cast truncates to whole milliseconds.
        return (long) (rangeSeekBar.getStart() * durationMs);
    }

    private long getEndMs() {
        return (long) (rangeSeekBar.getEnd() * durationMs);
    }

    private void showSelection() {
        textTimeSelection.setText(getContext().getString(R.string.trimmer_time_selection,
                formatTime(getStartMs()), formatTime(getEndMs())));
    }

    private static String formatTime(long ms) {
        // Minutes are not capped at 59: 125400 ms gives "02:05" and 3661000 ms gives "61:01".
        long seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private void trim() {
        if (videoUri == null) {
            return;
        }
        videoView.pause();
        // Disabled so a second trim cannot start while one runs; the main-thread post below
        // enables it again.
        saveButton.setEnabled(false);
        final File source = new File(videoUri.getPath());
        // The current time in the name keeps successive trims from overwriting each other.
        final File trimmed = new File(getContext().getExternalCacheDir(),
                "rider_video_" + System.currentTimeMillis() + ".mp4");
        // Captured before the thread starts, so later moves of the bar do not change this cut.
        final long startMs = getStartMs();
        final long endMs = getEndMs();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean done;
                try {
                    trimVideo(source, trimmed, startMs, endMs);
                    done = true;
                } catch (Exception e) {
                    done = false;
                }
                final boolean trimDone = done;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        saveButton.setEnabled(true);
                        if (!trimDone) {
                            Toast.makeText(getContext(), R.string.trimmer_failed, Toast.LENGTH_LONG).show();
                        }
                        if (onTrimVideoListener == null) {
                            return;
                        }
                        if (trimDone) {
                            onTrimVideoListener.onTrimFinished(Uri.fromFile(trimmed));
                        } else {
                            onTrimVideoListener.onTrimCancelled();
                        }
                    }
                });
            }
        }).start();
    }

    // The movie's duration from its header, 0 if the file is no MP4.
    private static long readDurationMs(File videoFile) {
        IsoFile isoFile = null;
        try {
            isoFile = new IsoFile(videoFile.getPath());
            MovieHeaderBox header = isoFile.getMovieBox().getMovieHeaderBox();
            // The header duration is in timescale units; multiplying before dividing keeps
            // milliseconds. Example: 90000 at timescale 600 gives 150000 ms. A timescale of 0
            // throws and yields 0.
            return header.getDuration() * 1000 / header.getTimescale();
        } catch (Exception e) {
            return 0;
        } finally {
            if (isoFile != null) {
                try {
                    isoFile.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Writes the samples of every track from startMs to endMs into destination. The start moves
     * back to the video's key frame at or before it, so the cut begins with a decodable frame.
     */
    private static void trimVideo(File source, File destination, long startMs, long endMs) throws IOException {
        Movie movie = MovieCreator.build(source.getAbsolutePath());
        List<Track> tracks = movie.getTracks();
        // The tracks are kept aside and the movie emptied, so only the clipped tracks are written.
        movie.setTracks(new ArrayList<Track>());
        double startTime = startMs / 1000.0;
        double endTime = endMs / 1000.0;
        // The first track with sync samples moves the shared start time, so every track is cut
        // from that same key frame time.
        for (Track track : tracks) {
            if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                startTime = timeOfSyncSampleBefore(track, startTime);
                break;
            }
        }
        for (Track track : tracks) {
            long[] durations = track.getSampleDurations();
            double timescale = track.getTrackMetaData().getTimescale();
            long startSample = -1;
            long endSample = -1;
            double time = 0;
            // Finds the first sample starting at or after each bound; the 1e-6 allows for rounding
            // in the summed times. Example: samples of 1/30 s, start 1.0 and end 2.0 give samples
            // 30 and 60.
            for (int i = 0; i < durations.length; i++) {
                if (startSample == -1 && time >= startTime - 1e-6) {
                    startSample = i;
                }
                if (endSample == -1 && time >= endTime - 1e-6) {
                    endSample = i;
                }
                time += durations[i] / timescale;
            }
            // A bound past the last sample becomes the sample count, so that end of the clip is
            // empty.
            if (startSample == -1) {
                startSample = durations.length;
            }
            if (endSample == -1) {
                endSample = durations.length;
            }
            // The clip keeps samples from startSample up to but not including endSample; in the
            // example that is samples 30 to 59.
            movie.addTrack(new ClippedTrack(track, startSample, endSample));
        }
        FileOutputStream fos = null;
        try {
            Container out = new DefaultMp4Builder().build(movie);
            fos = new FileOutputStream(destination);
            out.writeContainer(fos.getChannel());
        } finally {
            if (fos != null) {
                fos.close();
            }
            // The source tracks are closed whether or not the write succeeded.
            for (Track track : tracks) {
                track.close();
            }
        }
    }

    /**
     * binarySearch needs the sync sample numbers sorted ascending. It returns 0 when no sync
     * sample starts at or before cutHere.
     */
    private static double timeOfSyncSampleBefore(Track track, double cutHere) {
        long[] syncSamples = track.getSyncSamples();
        long[] durations = track.getSampleDurations();
        double timescale = track.getTrackMetaData().getTimescale();
        double result = 0;
        double time = 0;
        for (int i = 0; i < durations.length; i++) {
            if (time > cutHere + 1e-6) {
                break;
            }
            // Sync sample numbers start at 1.
            if (Arrays.binarySearch(syncSamples, i + 1) >= 0) {
                // Example: sync samples {1, 31, 61}, 1/30 s each and cutHere 1.5 give 1.0, the
                // start of sample 31; the loop stops at 1.533.
                result = time;
            }
            time += durations[i] / timescale;
        }
        return result;
    }
}
