/*
 * Turns a temporary recording into bytes ready to store, copying ADTS AAC samples into an MPEG-4
 * container with MediaExtractor and MediaMuxer without re-encoding, and keeping the raw AAC bytes
 * when that copy throws or yields no duration. For ADTS input, finish runs remux and then
 * duration, passing files between them. A JSON marker in the private "rec" directory names the
 * temporary file, its ADTS flag and the user id. clearMarker deletes the marker, while recover
 * finishes the file it names, stores the result through AttachmentStore and deletes the marker.
 */
package br.com.brilanor.pml;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

/** Repack the temporary ADTS audio into an M4A WITHOUT re-encoding, or fall back to
 *  the raw AAC -- never produce a 0-byte saved file. */
final class RecordingFinalizer {
    private RecordingFinalizer() {}

    /**
     * Copies the file in 16 KB chunks until read returns -1, so the whole file ends up in memory.
     * The buffer's starting size is the file length, but at least 1024 bytes.
     */
    static byte[] readAll(File f) throws Exception {
        try (FileInputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(1024, f.length()));
            byte[] b = new byte[16 * 1024];
            int n;
            while ((n = in.read(b)) != -1) out.write(b, 0, n);
            return out.toByteArray();
        }
    }

    /**
     * Holds the bytes to save, their MIME type, a display file name and the duration in
     * milliseconds, all in final fields.
     */
    static final class Result {
        final byte[] bytes; final String mime; final String name; final long durationMs;
        Result(byte[] bytes, String mime, String name, long durationMs) {
            this.bytes = bytes; this.mime = mime; this.name = name; this.durationMs = durationMs;
        }
    }

    /**
     * Non-ADTS input is returned unchanged as audio/mp4 with the caller's duration. For ADTS
     * input, the output drops a trailing ".aac" and adds "-final.m4a" in the same folder, so
     * "rec1.aac" becomes "rec1-final.m4a".
     */
    static Result finish(File tmp, boolean adts, long fallbackMs) throws Exception {
        if (!adts) {
            return new Result(readAll(tmp), "audio/mp4", "Gravação.m4a", fallbackMs);
        }
        File out = new File(tmp.getParentFile(), tmp.getName().replaceAll("\\.aac$", "") + "-final.m4a");
        try {
            remux(tmp, out);
            long ms = duration(out);
            // The muxed file is used only when a positive duration is reported and the file is not
            // empty. Otherwise control falls through to the raw-AAC result.
            if (ms > 0 && out.length() > 0) {
                return new Result(readAll(out), "audio/mp4", "Gravação.m4a", ms);
            }
        } catch (Exception | Error e) {
            // Remux failed -> keep the raw audio instead.
        } finally {
            // Runs on every path, including success, where readAll has already copied the bytes
            // into memory.
            out.delete();
        }
        // Reached when remux throws (Errors included) or the duration check fails. It labels the
        // raw ADTS bytes audio/aac.
        return new Result(readAll(tmp), "audio/aac", "Gravação.aac", fallbackMs);
    }

    /**
     * Takes the first track whose MIME starts with "audio/" and copies its samples into a
     * single-track MP4. Exceptions propagate to finish after both objects are released.
     */
    private static void remux(File tmp, File out) throws Exception {
        MediaExtractor ex = new MediaExtractor();
        MediaMuxer mux = null;
        try {
            ex.setDataSource(tmp.getAbsolutePath());
            int track = -1;
            MediaFormat format = null;
            for (int i = 0; i < ex.getTrackCount(); i++) {
                MediaFormat f = ex.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    track = i; format = f; break;
                }
            }
            if (track < 0) throw new Exception("Sem faixa de áudio.");
            ex.selectTrack(track);
            mux = new MediaMuxer(out.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int dst = mux.addTrack(format);
            mux.start();
            // Each sample must fit in 64 KB. clear() resets the buffer so readSampleData writes
            // from offset 0.
            ByteBuffer buf = ByteBuffer.allocate(64 * 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long last = -1;
            while (true) {
                buf.clear();
                int size = ex.readSampleData(buf, 0);
                if (size < 0) break;
                long pts = ex.getSampleTime();
                // Samples stamped 0, 0, 23000 µs are written as 0, 1, 23000.
                if (pts <= last) pts = last + 1; // monotonic timestamps -> playable M4A
                last = pts;
                info.set(0, size, pts, MediaCodec.BUFFER_FLAG_KEY_FRAME);
                mux.writeSampleData(dst, buf, info);
                ex.advance();
            }
            // stop() completes the MP4. An exception before it skips stop, and finish then
            // discards the output.
            mux.stop();
        } finally {
            if (mux != null) try { mux.release(); } catch (Exception ignore) {}
            ex.release();
        }
    }

    /**
     * Returns 0 when the duration key is missing, is not a number, or the retriever throws; finish
     * reads 0 as a failed remux.
     */
    private static long duration(File f) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(f.getAbsolutePath());
            String v = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return v != null ? Long.parseLong(v) : 0;
        } catch (Exception e) {
            return 0;
        } finally {
            try { mmr.release(); } catch (Exception ignore) {}
        }
    }

    // ==== Resilience: leave a marker before recording so a torn-down activity can recover later ====

    static File dir(Context c) {
        // Creates the directory on demand; the marker and the recovered temporary files resolve
        // inside it.
        File d = new File(c.getFilesDir(), "rec");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /**
     * Overwrites any earlier current.json, so at most one recording is recoverable. A null user id
     * is stored as "", and startedAt holds the wall-clock time.
     */
    static void writeMarker(Context c, String id, String tmpName, boolean adts, String userId) throws Exception {
        JSONObject m = new JSONObject()
            .put("id", id).put("file", tmpName).put("adts", adts)
            .put("userId", userId == null ? "" : userId)
            .put("startedAt", System.currentTimeMillis());
        try (FileOutputStream o = new FileOutputStream(new File(dir(c), "current.json"))) {
            o.write(m.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    static void clearMarker(Context c) {
        new File(dir(c), "current.json").delete();
    }

    /** If a marker was left by an interrupted recording, finalize the orphan audio
     *  into the attachment store and return it; the marker is always removed. */
    static JSONObject recover(Context c) throws Exception {
        File marker = new File(dir(c), "current.json");
        if (!marker.exists()) return null;
        try {
            JSONObject m = new JSONObject(new String(readAll(marker), StandardCharsets.UTF_8));
            // Only the name part of the stored path is kept, so the file is looked up inside the
            // "rec" directory.
            File tmp = new File(dir(c), new File(m.getString("file")).getName());
            // Files under 4096 bytes are deleted and nothing is returned.
            if (!tmp.exists() || tmp.length() < 4096) {
                tmp.delete();
                return null;
            }
            // A marker without the flag is treated as ADTS.
            boolean adts = m.optBoolean("adts", true);
            // Estimates the duration at 96 kbit/s: 1,200,000 bytes × 8 / 96000 gives 100 s, or
            // 100000 ms.
            long fallback = Math.round((tmp.length() * 8.0) / 96000.0 * 1000.0);
            Result r = finish(tmp, adts, fallback);
            String id = UUID.randomUUID().toString();
            // The temporary file is deleted only after the put returns. If the put throws, the
            // audio stays on disk, but the finally still removes the marker.
            AttachmentStore.put(c, id, r.bytes);
            tmp.delete();
            return new JSONObject()
                .put("found", true).put("id", id)
                .put("name", r.name).put("mime", r.mime)
                .put("size", r.bytes.length).put("duration", r.durationMs)
                .put("userId", m.optString("userId", ""));
        } finally {
            marker.delete();
        }
    }
}
