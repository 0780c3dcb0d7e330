/*
 * Builds an HLS media playlist for a directory of ADTS AAC files. main lists the directory, sorts
 * the names and adds one segment per .aac file, using duration to get each segment's length in
 * seconds. It then writes the playlist as <directory name>.m3u8 inside that same directory.
 */
package org.example;

import io.lindstrom.m3u8.model.MediaPlaylist;
import io.lindstrom.m3u8.model.MediaSegment;
import io.lindstrom.m3u8.parser.MediaPlaylistParser;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Objects;

import net.sourceforge.jaad.aac.Decoder;
import net.sourceforge.jaad.adts.ADTSDemultiplexer;

public class Main {

    public static void main (String[] args) throws IOException {
        // With no argument, args[0] throws ArrayIndexOutOfBoundsException before any check runs.
        var dirPath = Path.of(args[0]);
        if (!Files.isDirectory(dirPath)) {
            System.err.println("The argument must be a directory");
            return;
        }

        // The playlist is declared finished (not ongoing), with a fixed 6-second target duration.
        var playlist = MediaPlaylist.builder().version(1).targetDuration(6).allowCache(true).ongoing(false);

        // Segments follow name order, and a null listing throws.
        var files = Objects.requireNonNull(new File(dirPath.toUri()).listFiles());
        Arrays.sort(files);
        for (var file : files) {

            var fileName = file.getName();

            if (fileName.endsWith(".aac")) {
                double duration = duration(file);
                var mediaSegment = MediaSegment.
                        builder().
                        uri(fileName).
                        duration(duration). // fetch from adts frame headers
                        build();

                playlist.addMediaSegments(mediaSegment);
            }
        }

        var parsedPlaylist = new MediaPlaylistParser().writePlaylistAsBytes(playlist.build());
        // The directory's last path element, whichever separator the platform uses, becomes the
        // name.
        var name = dirPath.getFileName();
        // The output path joins the raw argument string with "/" and the directory's last path
        // element.
        var outputPlaylist = new File(args[0] + "/" + name + ".m3u8");
        Files.write(outputPlaylist.toPath(), parsedPlaylist);
        outputPlaylist.createNewFile();
    }

    private static double duration (File file) {
        try (var in = Files.newInputStream(file.toPath(), StandardOpenOption.READ)) {
            ADTSDemultiplexer adts = new ADTSDemultiplexer(in);
            // The decoder is used only for its configuration, read once from the stream's first
            // header, so every counted frame gets the same sample length and rate.
            var decoder = Decoder.create(adts.getDecoderInfo());

            var frame = 0;
            var duration = 0.0;
            try {
                // count frames until the stream ends
                while (true) {
                    // Frame contents are discarded, and an IOException other than EOFException
                    // reaches the outer catch.
                    adts.readNextFrame();

                    frame++;
                }
            } catch (EOFException e) {
                // Seconds are frames times samples per frame divided by sample rate, so 431 frames
                // × 1024 / 44100 Hz ≈ 10.01 s.
                duration = (double) frame * decoder.getConfig().getSampleLength() / decoder.getConfig().getSampleFrequency().getFrequency();
            }
            return  duration;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }
}
