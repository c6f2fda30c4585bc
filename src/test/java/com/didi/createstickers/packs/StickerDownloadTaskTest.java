package com.didi.createstickers.packs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import converter.ConverterServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StickerDownloadTaskTest {

    private static final byte[] CLIP = "a clip".getBytes();

    /** A parts table of this project's own, in the layout ConverterServer describes. */
    public static String table(int port) {
        String base = "http://127.0.0.1:" + port;
        return String.join("♥", "file", "video/mp4", "note", base + "/upload", "POST", "X-Client", "stickers",
                "value=\"", "</form>", "file-", "name", "url", "ftype", "convert", "gif", "/run", "out=", "done",
                "<td class=\"length\">", "s</td>", "ms</td>", "ks</td>", base + "/cut/", "GET", "<form id=\"cut\">",
                "id=\"ftype\"", "cut", "length", "3", base + "/cut/", base + "/files/", base + "/quality/", "optimize", "quality");
    }

    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Converts CLIP with a 3 s limit; returns the number of requests the converter answered. */
    private int convert(double seconds, double shortestCut, String unit) throws Exception {
        int port = freePort();
        ConverterServer server = new ConverterServer(table(port), seconds, shortestCut, unit);
        try {
            File cache = RuntimeEnvironment.getApplication().getCacheDir();
            File video = new File(cache, "clip.mp4");
            Files.write(video.toPath(), CLIP);
            File gif = new StickerDownloadTask(new File(cache, "clip.gif"), video, table(port), 3, null).doInBackground();
            assertArrayEquals(CLIP, Files.readAllBytes(gif.toPath()));
            return server.requests;
        } finally {
            server.stop();
        }
    }

    /** 2.5 s in any of the three forms is within the limit: upload, convert, download. */
    @Test
    public void durationsInSecondsMillisecondsAndKilosecondsAreRead() throws Exception {
        assertEquals(3, convert(2.5, 0, "s"));
        assertEquals(3, convert(2.5, 0, "ms"));
        assertEquals(3, convert(2.5, 0, "ks"));
    }

    @Test
    public void longClipsAreCutThenLoweredInQualityWhenCuttingStalls() throws Exception {
        // 7.5 s is cut to 3.75, then 1.875: two rounds of a page and a cut
        assertEquals(3 + 2 * 2, convert(7.5, 0, "s"));
        // cuts stop at 5 s, so the second changes nothing; quality then falls by 2 a round from
        // 100 until 5 s * quality / 100 is 3 at 60: 21 rounds
        assertEquals(3 + 2 * 2 + 21 * 2, convert(7.5, 5, "ms"));
    }
}
