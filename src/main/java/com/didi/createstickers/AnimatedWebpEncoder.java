package com.didi.createstickers;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Builds one animated WebP file (RIFF, VP8X with the animation flag, ANIM, one ANMF a frame) from
 * each frame's own WebP compression at the set quality.
 */
public class AnimatedWebpEncoder {

    /**
     * Length in bytes of the last encode() result.
     */
    public int size;

    private final int loopCount;
    private int quality = 100;
    private int canvasWidth, canvasHeight;
    private boolean alpha;
    private final ArrayList<byte[]> frames = new ArrayList<>();

    /**
     * loopCount goes into the ANIM chunk; 0 loops forever.
     */
    public AnimatedWebpEncoder(int loopCount) {
        this.loopCount = loopCount;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    /**
     * Compresses the bitmap and keeps its image chunks (ALPH, VP8, VP8L) inside an ANMF chunk
     * placed at x, y (even offsets) and shown for duration milliseconds.
     */
    public void addFrame(Bitmap bitmap, int x, int y, int duration) {
        ByteArrayOutputStream still = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.WEBP, quality, still);
        byte[] webp = still.toByteArray();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        put24(frame, x / 2);
        put24(frame, y / 2);
        put24(frame, bitmap.getWidth() - 1);
        put24(frame, bitmap.getHeight() - 1);
        put24(frame, duration);
        // no blending with the previous frame, no disposal
        frame.write(0x02);
        // the chunks after "RIFF" size "WEBP"
        for (int pos = 12; pos + 8 <= webp.length; ) {
            String fourCc = new String(webp, pos, 4);
            int length = get32(webp, pos + 4);
            int end = Math.min(webp.length, pos + 8 + length + (length & 1));
            if (fourCc.equals("ALPH") || fourCc.equals("VP8 ") || fourCc.equals("VP8L")) {
                frame.write(webp, pos, end - pos);
                alpha |= !fourCc.equals("VP8 ");
            }
            pos = end;
        }
        frames.add(frame.toByteArray());
        canvasWidth = Math.max(canvasWidth, x + bitmap.getWidth());
        canvasHeight = Math.max(canvasHeight, y + bitmap.getHeight());
    }

    public byte[] encode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('R');
        out.write('I');
        out.write('F');
        out.write('F');
        put32(out, 0);
        out.write("WEBP".getBytes(), 0, 4);
        ByteArrayOutputStream vp8x = new ByteArrayOutputStream();
        vp8x.write((alpha ? 0x10 : 0) | 0x02);
        put24(vp8x, 0);
        put24(vp8x, canvasWidth - 1);
        put24(vp8x, canvasHeight - 1);
        writeChunk(out, "VP8X", vp8x.toByteArray());
        ByteArrayOutputStream anim = new ByteArrayOutputStream();
        put32(anim, 0);
        anim.write(loopCount & 0xff);
        anim.write((loopCount >> 8) & 0xff);
        writeChunk(out, "ANIM", anim.toByteArray());
        for (byte[] frame : frames) {
            writeChunk(out, "ANMF", frame);
        }
        byte[] bytes = out.toByteArray();
        size = bytes.length;
        setFileSize(bytes, size);
        return bytes;
    }

    /**
     * Writes the RIFF size field for a file of fileSize bytes.
     */
    public void setFileSize(byte[] bytes, int fileSize) {
        int value = fileSize - 8;
        for (int i = 0; i < 4; i++) {
            bytes[4 + i] = (byte) (value >> (8 * i));
        }
    }

    private static void writeChunk(ByteArrayOutputStream out, String fourCc, byte[] payload) {
        out.write(fourCc.getBytes(), 0, 4);
        put32(out, payload.length);
        out.write(payload, 0, payload.length);
        if ((payload.length & 1) == 1) {
            out.write(0);
        }
    }

    private static void put24(ByteArrayOutputStream out, int value) {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
        out.write((value >> 16) & 0xff);
    }

    private static void put32(ByteArrayOutputStream out, int value) {
        put24(out, value);
        out.write((value >> 24) & 0xff);
    }

    private static int get32(byte[] bytes, int pos) {
        return (bytes[pos] & 0xff) | (bytes[pos + 1] & 0xff) << 8 | (bytes[pos + 2] & 0xff) << 16 | (bytes[pos + 3] & 0xff) << 24;
    }
}
