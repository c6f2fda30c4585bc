// Stand-in for Fresco's native animated WebP image: reads the RIFF container in Java and counts its frames.
package com.facebook.animated.webp;

public class WebPImage {

    private final int frameCount;

    private WebPImage(int frameCount) {
        this.frameCount = frameCount;
    }

    /**
     * Walks the chunks of a WebP file. Throws IllegalArgumentException when the RIFF header, its
     * size field or a chunk length does not match the data.
     */
    public static WebPImage create(byte[] bytes) {
        if (bytes.length < 12 || !new String(bytes, 0, 4).equals("RIFF") || !new String(bytes, 8, 4).equals("WEBP")
                || readInt(bytes, 4) != bytes.length - 8) {
            throw new IllegalArgumentException("not a WebP container");
        }
        int frames = 0;
        int pos = 12;
        while (pos < bytes.length) {
            long length = pos + 8 <= bytes.length ? readInt(bytes, pos + 4) & 0xffffffffL : -1;
            long end = pos + 8 + length + (length & 1);
            if (length < 0 || end > bytes.length) {
                throw new IllegalArgumentException("chunk overruns the file at " + pos);
            }
            String fourCc = new String(bytes, pos, 4);
            if (fourCc.equals("ANMF")) {
                frames++;
            } else if (fourCc.startsWith("VP8") && !fourCc.equals("VP8X")) {
                // a still image is one frame
                frames = Math.max(frames, 1);
            }
            pos = (int) end;
        }
        return new WebPImage(frames);
    }

    public int getFrameCount() {
        return frameCount;
    }

    private static int readInt(byte[] bytes, int pos) {
        return (bytes[pos] & 0xff) | (bytes[pos + 1] & 0xff) << 8 | (bytes[pos + 2] & 0xff) << 16 | (bytes[pos + 3] & 0xff) << 24;
    }
}
