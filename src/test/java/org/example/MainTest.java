/*
 * Runs main on a temporary directory of synthetic ADTS audio files and reads back the M3U8
 * playlist it writes there. One test checks segment order, skipping of non-audio files, durations
 * and file-descriptor count; the other checks nothing is written for a non-directory argument.
 */
package org.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import io.lindstrom.m3u8.parser.MediaPlaylistParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // Bare ADTS frames: a 7-byte AAC-LC stereo header for 11 bytes, then 4 payload bytes.
    private static void writeAdts(Path file, int frames, int frequencyIndex) throws Exception {
        // The frequency index is shifted into bits 2 to 5 of the third header byte.
        var frame = new byte[] {(byte) 0xFF, (byte) 0xF1, (byte) (0x40 | frequencyIndex << 2), (byte) 0x80, 0x01, 0x7F, (byte) 0xFC, 0, 0, 0, 0};
        var out = new byte[frame.length * frames];
        for (var i = 0; i < frames; i++) {
            System.arraycopy(frame, 0, out, i * frame.length, frame.length);
        }
        Files.write(file, out);
    }

    @Test
    public void writesPlaylistOfAacFilesInNameOrder() throws Exception {
        var dir = folder.newFolder("album").toPath().toAbsolutePath();
        // Files are written out of name order, so the expected order can only come from sorting.
        writeAdts(dir.resolve("seg3.aac"), 10, 4);
        writeAdts(dir.resolve("seg1.aac"), 100, 4);
        writeAdts(dir.resolve("seg2.aac"), 75, 3);
        Files.writeString(dir.resolve("notes.txt"), "not audio");

        // Each file's stream is closed once it is timed.
        var openFiles = new File("/proc/self/fd").list().length;
        Main.main(new String[] {dir.toString()});
        assertEquals(openFiles, new File("/proc/self/fd").list().length);

        var segments = new MediaPlaylistParser().readPlaylist(dir.resolve("album.m3u8")).mediaSegments();
        assertArrayEquals(new Object[] {"seg1.aac", "seg2.aac", "seg3.aac"}, segments.stream().map(s -> s.uri()).toArray());
        // Index 4 is 44100 Hz, so 100 frames of 1024 samples give 102400 / 44100 ≈ 2.3220 seconds.
        assertEquals(2.3219954648526078, segments.get(0).duration(), 1e-6);
        // Index 3 is 48000 Hz: 75 × 1024 / 48000 = 1.6.
        assertEquals(1.6, segments.get(1).duration(), 1e-6);
    }

    @Test
    public void writesNothingWhenArgumentIsNotADirectory() throws Exception {
        var file = folder.newFile("album.aac");

        Main.main(new String[] {file.getAbsolutePath()});

        // The root holds only the input file, so no playlist was created.
        assertArrayEquals(new String[] {"album.aac"}, folder.getRoot().list());
    }
}
