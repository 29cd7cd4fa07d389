/*
 * Reads payloads from an InputStream: readFrame first returns a frame the CircularFrameBuffer
 * already holds, otherwise keeps reading chunks and feeding them until a payload comes back. A
 * chunk that opens with a header announcing a frame larger than the read array gets one extra read
 * into an array of exactly that size, capped at 200 KiB. Calls are serialized per reader.
 */
package app.frame;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class FrameReader {
    private static final String TAG = "FrameReader";
    private CircularFrameBuffer decoder;
    private int bufferSize = 1024;
    private InputStream input;

    public FrameReader(InputStream input, int bufferSize, int decoderBufferSize) {
        this.input = input;
        this.bufferSize = bufferSize;
        this.decoder = new CircularFrameBuffer(decoderBufferSize);
    }

    public synchronized ByteBuffer readFrame() throws FrameException, IOException {
        if (decoder.getFrameReady()) {
            Logger.log(Logger.LogLevel.DEBUG, TAG, "We have a frame already ready, returning it immediately");
            long start = System.currentTimeMillis();
            ByteBuffer output = decoder.poll();
            long millis = System.currentTimeMillis() - start;
            Logger.log(Logger.LogLevel.DEBUG, TAG, "Frame get operation took " + Long.toString(millis) + " milliseconds");
            return output;
        }

        long start = System.currentTimeMillis();

        byte[] buffer = new byte[bufferSize];
        ByteBuffer output;

        do {
            // End of stream becomes EOFException even when part of a frame is buffered.
            int receivedBytes = input.read(buffer);
            if (receivedBytes < 0) {
                throw new EOFException("The stream ended");
            }
            // Only the chunk's first byte is tested, so enlarging applies only when a chunk begins
            // with a header.
            if (buffer[0] == 2 && receivedBytes >= 10 && receivedBytes <= 200 * 1024) {
                int length = decoder.readInt(buffer, 5);
                if (length > buffer.length && length <= 200 * 1024) {
                    byte[] biggerBuffer = new byte[length];
                    System.arraycopy(buffer, 0, biggerBuffer, 0, receivedBytes);
                    // A single further read; the enlarged array then stays in use for later
                    // iterations of this call.
                    receivedBytes += input.read(biggerBuffer, receivedBytes, length - receivedBytes);
                    buffer = biggerBuffer;
                }
            }

            // A trimmed copy is fed unless the read filled the array.
            if (receivedBytes == buffer.length) {
                output = decoder.feed(buffer);
            } else {
                output = decoder.feed(Arrays.copyOfRange(buffer, 0, receivedBytes));
            }
        } while (output == null); // null = we must block until a frame is ready

        long millis = System.currentTimeMillis() - start;
        Logger.log(Logger.LogLevel.DEBUG, TAG, "Frame read operation took " + Long.toString(millis) + " milliseconds");
        return output;
    }
}
