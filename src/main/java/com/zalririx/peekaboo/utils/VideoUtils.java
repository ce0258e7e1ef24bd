/*
 * Reads MP4 durations from the movie header and cuts a time range out of a file with the isoparser
 * library. isVideoTrimRequired compares a file's duration with the 30 s limit, and startTrim
 * writes the wanted range to a new file. startTrim first picks one common start time for all
 * tracks, then crops each track by sample index so the tracks stay in step.
 */
package com.zalririx.peekaboo.utils;

import android.content.Context;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Reads and cuts MP4 files with isoparser.
 */
public class VideoUtils {

    /**
     * Longer videos go through the trim dialog; the camera's limit is the same 30 s.
     */
    private static final int MAX_VIDEO_DURATION = 30000;

    /**
     * The video's duration in ms, from its movie header; 0 when the file can't be read.
     */
    public static long getDuration(Context context, String path) {
        long duration = 0;
        try (IsoFile isoFile = new IsoFile(path)) {
            MovieHeaderBox header = isoFile.getMovieBox().getMovieHeaderBox();
            // The header counts in timescale units, and multiplying before dividing keeps the
            // precision. For example, a duration of 1350000 at a timescale of 90000 gives 15000
            // ms.
            duration = header.getDuration() * 1000 / header.getTimescale();
        } catch (IOException e) {
            // An unreadable file is logged and reported as 0 ms, so isVideoTrimRequired then
            // returns false for it.
            Logger.e(VideoUtils.class, e);
        }
        return duration;
    }

    public static boolean isVideoTrimRequired(Context context, String path) {
        // The comparison is strict, so a clip of exactly 30000 ms is not trimmed.
        return getDuration(context, path) > MAX_VIDEO_DURATION;
    }

    /**
     * Writes the part of src from startMs to endMs into dst. A video can only start on a sync
     * sample (a key frame), so the start moves back to the last one before it, for every track.
     */
    public static void startTrim(File src, File dst, int startMs, int endMs) throws IOException {
        Movie movie = MovieCreator.build(src.getAbsolutePath());
        List<Track> tracks = movie.getTracks();
        // The original tracks are kept in a local list while the movie is emptied, so the cropped
        // versions can be added back in the same order.
        movie.setTracks(new LinkedList<Track>());

        long start = startMs;
        for (Track track : tracks) {
            long[] syncSamples = track.getSyncSamples();
            // A track with no sync table, where every sample can start playback, sets no bound and
            // leaves start where it is.
            if (syncSamples != null && syncSamples.length > 0) {
                long[] times = getSampleTimes(track);
                long syncStart = 0;
                for (long sample : syncSamples) {
                    // MP4 sync sample numbers start at 1, hence the minus one. With key frames at
                    // 0, 2000 and 4000 ms and a startMs of 3000, syncStart ends at 2000.
                    if (times[(int) sample - 1] <= startMs) {
                        syncStart = times[(int) sample - 1];
                    }
                }
                // Taking the minimum over all tracks means no track starts after another's key
                // frame. If video gives 2000 and audio gives 2980, every track starts at 2000.
                start = Math.min(start, syncStart);
            }
        }

        for (Track track : tracks) {
            long[] times = getSampleTimes(track);
            int from = 0;
            // from is the first sample whose time is at or after the common start.
            while (from < times.length && times[from] < start) {
                from++;
            }
            int to = from;
            // to is exclusive: it stops at the first sample at or after endMs, so a sample that
            // starts exactly at endMs is left out.
            while (to < times.length && times[to] < endMs) {
                to++;
            }
            movie.addTrack(new CroppedTrack(track, from, to));
        }

        Container container = new DefaultMp4Builder().build(movie);
        try (FileOutputStream out = new FileOutputStream(dst)) {
            // The try block closes the output stream, which flushes the whole container into dst
            // before the method returns.
            container.writeContainer(out.getChannel());
        }
    }

    /**
     * Each sample's start time in ms.
     */
    private static long[] getSampleTimes(Track track) {
        long[] durations = track.getSampleDurations();
        long timescale = track.getTrackMetaData().getTimescale();
        long[] times = new long[durations.length];
        long sum = 0;
        for (int i = 0; i < durations.length; i++) {
            // Each time is the sum of all earlier durations, rounded down. At a timescale of 90000
            // with sample durations of 3000, the times are 0, 33 and 66 ms.
            times[i] = sum * 1000 / timescale;
            sum += durations[i];
        }
        return times;
    }
}
