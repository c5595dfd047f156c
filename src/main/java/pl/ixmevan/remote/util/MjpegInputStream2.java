package pl.ixmevan.remote.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Reads the JPEG frames of a multipart MJPEG stream. Each frame is found by its start marker; the
 * part header before it gives the length when it has a Content-Length, otherwise the frame runs to
 * the end marker. The end of the stream throws EOFException.
 */
public class MjpegInputStream2 extends DataInputStream {

    private static final int MAX_HEADER_LENGTH = 1024;

    public MjpegInputStream2(InputStream in) {
        super(new BufferedInputStream(in));
    }

    /**
     * Returns null when the frame does not decode.
     */
    public Bitmap readMjpegFrame() throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        // Skips the boundary and part header up to the JPEG start marker FF D8.
        int prev = readUnsignedByte();
        int b = readUnsignedByte();
        while (prev != 0xFF || b != 0xD8) {
            if (header.size() < MAX_HEADER_LENGTH) {
                header.write(prev);
            }
            prev = b;
            b = readUnsignedByte();
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0xFF);
        frame.write(0xD8);
        int length = parseContentLength(header.toString("ISO-8859-1"));
        if (length > 2) {
            byte[] rest = new byte[length - 2];
            readFully(rest);
            frame.write(rest);
        } else {
            // Without a length the frame ends at the end marker FF D9.
            prev = 0;
            do {
                b = readUnsignedByte();
                frame.write(b);
                if (prev == 0xFF && b == 0xD9) {
                    break;
                }
                prev = b;
            } while (true);
        }
        byte[] bytes = frame.toByteArray();
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Returns -1 when the header has no Content-Length line.
     */
    private static int parseContentLength(String header) {
        for (String line : header.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon != -1 && line.substring(0, colon).trim().toLowerCase(Locale.ENGLISH).equals("content-length")) {
                try {
                    return Integer.parseInt(line.substring(colon + 1).trim());
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
        }
        return -1;
    }
}
