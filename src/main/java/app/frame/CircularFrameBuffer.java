/*
 * Reassembles framed messages from arbitrary byte chunks: feed appends bytes to a growable ring
 * buffer and returns the payload of the first complete frame, or null while none is complete, and
 * poll does the same without adding bytes. All positions follow one convention: readPos is the
 * index just before the first unread byte (-1 meaning empty) and writePos is the next index to
 * write. write, peek, consume, resize and wrapOffset convert between that pair and byte counts.
 * After each extraction, feed records in frameReady whether another whole frame is already
 * buffered.
 */
package app.frame;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class CircularFrameBuffer {
    private static final String TAG = "CircularFrameBuffer";

    /**
     * Static, so every instance shares this monitor, and feed, reset, resize and getFrameReady on
     * different instances block each other.
     */
    private static final Object lock = new Object();
    /**
     * Set by feed on every call; true only when a further complete frame sits buffered after the
     * one just returned.
     */
    private boolean frameReady;
    /**
     * While set, feed refuses all input; reset clears it.
     */
    private boolean invalid;

    /**
     * -1 marks the empty state; after a full drain it is instead set to the last index with
     * writePos 0.
     */
    private int readPos;
    /**
     * When this equals readPos + 1 the ring is full.
     */
    private int writePos;
    private byte[] buffer;

    public CircularFrameBuffer(int capacity) {
        buffer = new byte[capacity];
        reset();
    }

    /**
     * Appends data, first growing the array to hold exactly the current content plus data. The
     * empty case restarts at index 0. The isWrapped case fills to the array end and continues at
     * index 0 up to readPos. The hasSpaceBeforeRead case fills the single gap between writePos and
     * readPos.
     */
    private void write(byte[] data) {
        if (data.length > getFreeSpace()) {
            // Example: 12 bytes held in a 16-byte array and 8 arriving with 4 free makes resize
            // allocate 20.
            resize(getDataLength() + data.length);
        }
        if (isEmpty()) {
            System.arraycopy(data, 0, buffer, 0, data.length);
            // With readPos at the last index, nextIndex(readPos) is 0, so the first unread byte is
            // data[0].
            readPos = buffer.length - 1;
            writePos = data.length;
        } else if (isWrapped()) {
            int spaceBeforeReadPos = buffer.length - writePos;
            System.arraycopy(data, 0, buffer, writePos, Math.min(spaceBeforeReadPos, data.length));
            if (spaceBeforeReadPos < data.length) {
                // Indices 0 through readPos are free, since readPos itself precedes the first
                // unread byte.
                int dataLeft = Math.min(readPos + 1, data.length - spaceBeforeReadPos);
                System.arraycopy(data, spaceBeforeReadPos, buffer, 0, dataLeft);
                writePos = dataLeft;
            } else {
                writePos += data.length;
            }
        } else if (hasSpaceBeforeRead()) {
            System.arraycopy(data, 0, buffer, writePos, data.length);
            writePos += data.length;
        } else {
            throw new RuntimeException("BUG. Attempt to write into a full buffer.");
        }
    }

    /**
     * Copies messageLength bytes starting after readPos into a new array without moving readPos;
     * consume must follow to drop them.
     */
    private ByteBuffer peek(int messageLength) {
        int nextIndex = nextIndex(readPos, buffer.length);
        if (messageLength < buffer.length - readPos - 1) {
            return ByteBuffer.wrap(Arrays.copyOfRange(buffer, nextIndex, messageLength + nextIndex));
        } else {
            // Split case: endPart bytes run from after readPos to the array end, and the rest come
            // from index 0. Example: length 16, readPos 12, message 6 gives 13 to 15 then 0 to 2;
            // with readPos 15, endPart is 0.
            int endPart = (buffer.length - readPos - 1) % buffer.length;
            int startPart = messageLength - endPart;

            byte[] out = new byte[messageLength];
            System.arraycopy(buffer, nextIndex, out, 0, endPart);
            System.arraycopy(buffer, 0, out, endPart, startPart);
            return ByteBuffer.wrap(out);
        }
    }

    /**
     * A drained buffer is not empty by this test; it has readPos at the last index and data length
     * 0.
     */
    private boolean isEmpty() {
        return readPos < 0;
    }

    /**
     * True when data runs from after readPos to the array end and then from index 0, leaving the
     * free gap writePos..readPos.
     */
    private boolean hasSpaceBeforeRead() {
        return writePos <= readPos;
    }

    /**
     * True when unread data is one run from nextIndex(readPos) to writePos - 1.
     */
    private boolean isWrapped() {
        return writePos > nextIndex(readPos, buffer.length);
    }

    /**
     * Example: length 16, readPos 10, writePos 4 gives 7 free (4 to 10); readPos 3, writePos 9
     * holds 5 bytes and leaves 11. writePos == readPos + 1 gives 0.
     */
    private int getFreeSpace() {
        if (isEmpty()) {
            return buffer.length;
        } else if (hasSpaceBeforeRead()) {
            return readPos - writePos + 1;
        } else if (isWrapped() && writePos - readPos - 1 > 0) {
            return buffer.length - (writePos - readPos - 1);
        } else {
            return 0;
        }
    }

    private int getDataLength() {
        return wrapOffset(readPos, writePos, buffer.length);
    }

    /**
     * Moves the unread bytes to the start of a new array and sets readPos to its last index, so
     * reading resumes at 0. writePos must be computed from the old positions and array before
     * readPos and buffer are replaced.
     */
    void resize(int length) {
        synchronized (lock) {
            byte[] newBuffer = new byte[length];
            if (isWrapped()) {
                System.arraycopy(buffer, nextIndex(readPos, buffer.length), newBuffer, 0, writePos - nextIndex(readPos, buffer.length));
            } else if (hasSpaceBeforeRead()) {
                // The first piece runs from after readPos to the old end; index 0 up to writePos
                // is placed right behind it.
                System.arraycopy(buffer, nextIndex(readPos, buffer.length), newBuffer, 0, buffer.length - nextIndex(readPos, buffer.length));
                System.arraycopy(buffer, 0, newBuffer, buffer.length - readPos - 1, writePos);
            }

            writePos = getDataLength();
            readPos = newBuffer.length - 1;
            buffer = newBuffer;
        }
    }

    /**
     * The array keeps its size and frameReady keeps its value.
     */
    public void reset() {
        synchronized (lock) {
            readPos = -1;
            writePos = 0;
            invalid = false;
        }
    }

    /**
     * Decodes four bytes as a big-endian int, wrapping the later indices past the array end, so a
     * header split across the ring end still decodes; bytes 00 00 01 2C give 300.
     */
    int readInt(byte[] buffer, int offset) {
        int result = 0;
        result |= (buffer[offset] & 0xff) << 24;
        result |= (buffer[(offset + 1) % buffer.length] & 0xff) << 16;
        result |= (buffer[(offset + 2) % buffer.length] & 0xff) << 8;
        result |= buffer[(offset + 3) % buffer.length] & 0xff;
        return result;
    }

    /**
     * Both -1 and bound map to 0, and bound - 1 wraps to 0.
     */
    private int nextIndex(int index, int bound) {
        if (index == bound) {
            index = -1;
        }
        return ++index % bound;
    }

    // Returns the total frame length, or -1 if the frame is not yet complete
    int findFrameLength(byte[] buffer, int readPos, int writePos) throws FrameException {
        // Any array can be scanned with ring positions; feed passes length - 1 and length for raw
        // input, which wrapOffset reads as full and nextIndex starts at index 0.
        int dataLength = wrapOffset(readPos, writePos, buffer.length);

        int protocolOffset = 0;
        int startOfTransmission = 0x02;
        byte endOfTransmission = 0x03;

        // Layout: 0x02, payload length at +1, frame length at +5, payload at +9, 0x03 last; 10
        // bytes of overhead.
        readPos = nextIndex(readPos, buffer.length) + protocolOffset;
        if (buffer[readPos] == startOfTransmission) {
            if (dataLength < 10) {
                return -1;
            }

            int length = readInt(buffer, (readPos + 5) % buffer.length);
            // An impossible header throws at once instead of waiting for more bytes.
            if (length < 10) {
                throw new FrameException("Frame length is smaller than the frame header and trailer");
            }
            int payloadLength = readInt(buffer, (readPos + 1) % buffer.length);
            if (payloadLength < 0 || payloadLength > length - 10) {
                throw new FrameException("Payload length does not fit within the frame length");
            }
            if (dataLength < length) {
                return -1;
            }

            // Example: a 13-byte frame starting at index 14 of a 16-byte ring ends at (14 + 12) %
            // 16 = 10.
            if (buffer[(readPos + length - 1) % buffer.length] == endOfTransmission) {
                return length;
            } else {
                throw new FrameException("End of transmission marker not found at the expected position");
            }
        } else {
            // No scan forward for a later 0x02 is made.
            throw new FrameException("Start of transmission marker not found");
        }
    }

    /**
     * Consuming everything leaves readPos at the last index and writePos at 0, so the next write
     * starts at index 0.
     */
    private void consume(int dataLength) {
        if (dataLength > getDataLength()) {
            throw new RuntimeException("BUG. Attempted to consume more data than available.");
        } else if (dataLength == getDataLength()) {
            readPos = buffer.length - 1;
            writePos = 0;
        } else if (readPos + dataLength <= buffer.length) {
            // Example: length 16, readPos 12, consume 4 drops 13 to 15 and 0, giving readPos 0.
            readPos = (readPos + dataLength) % buffer.length;
        } else {
            // Example: readPos 13, consume 5 drops 14, 15, 0, 1, 2, giving 5 - 2 - 1 = 2.
            readPos = dataLength - (buffer.length - readPos - 1) - 1;
            if (readPos == -1) {
                readPos = buffer.length - 1;
            }
        }
    }

    /**
     * Null or empty input adds nothing. A FrameException for the frame being located propagates,
     * while one from the look-ahead only clears frameReady.
     */
    public ByteBuffer feed(byte[] buffer) throws FrameException {
        synchronized (lock) {
            if (invalid) {
                throw new IllegalStateException("This instance has been invalidated due to previous errors; call reset() or create a new one");
            }
            long start = System.currentTimeMillis();
            ByteBuffer message = null;
            // With nothing buffered, a frame at the start of the input is returned by wrapping the
            // input itself, and only the bytes after it enter the ring.
            if (isEmpty() && buffer != null && buffer.length > 0) {
                int frameLength = findFrameLength(buffer, buffer.length - 1, buffer.length);
                if (frameLength > 0) {
                    // extractPayload relies on this frame starting at index 0 of the wrapped
                    // array, with limit set to its length.
                    message = ByteBuffer.wrap(buffer, 0, frameLength);
                    if (frameLength < buffer.length) {
                        write(Arrays.copyOfRange(buffer, frameLength, buffer.length));
                        try {
                            // Look ahead so getFrameReady can report a second frame that arrived
                            // in the same chunk.
                            int nextFrame = findFrameLength(this.buffer, readPos, writePos);
                            if (nextFrame > 0) {
                                frameReady = true;
                            } else {
                                frameReady = false;
                            }
                        } catch (FrameException ignored) {
                            frameReady = false;
                        }
                    } else {
                        frameReady = false;
                    }
                } else {
                    write(buffer);
                    frameReady = false;
                }
            } else {
                if (buffer != null && buffer.length > 0) {
                    write(buffer);
                }
                int frameLength = -1;
                if (getDataLength() >= 10) {
                    frameLength = findFrameLength(this.buffer, readPos, writePos);
                }
                if (frameLength > 0) {
                    // peek must copy before consume moves readPos past the frame.
                    message = peek(frameLength);
                    consume(frameLength);
                    try {
                        int nextFrame = findFrameLength(this.buffer, readPos, writePos);
                        if (nextFrame > 0) {
                            frameReady = true;
                        } else {
                            frameReady = false;
                        }
                    } catch (FrameException ignored) {
                        frameReady = false;
                    }
                } else {
                    frameReady = false;
                }
            }
            long millis = System.currentTimeMillis() - start;
            Logger.log(Logger.LogLevel.DEBUG, TAG, "Frame write operation took " + Long.toString(millis) + " milliseconds");
            if (message == null) {
                return null;
            } else {
                return extractPayload(message);
            }
        }
    }

    public boolean getFrameReady() {
        synchronized (lock) {
            return frameReady;
        }
    }

    /**
     * Example: payload length 3 and limit 13 copy indices 9 to 11, stopping before the end marker.
     */
    private ByteBuffer extractPayload(ByteBuffer encodedMessage) {
        int protocolOffset = 0;
        byte[] data = encodedMessage.array();
        int length = readInt(data, 1 + protocolOffset);
        return ByteBuffer.wrap(Arrays.copyOfRange(data, encodedMessage.limit() - 1 - length, encodedMessage.limit() - 1));
    }

    /**
     * Null input skips the fast path and the write, so only an already buffered frame can come
     * back.
     */
    public ByteBuffer poll() throws FrameException {
        return feed(null);
    }

    /**
     * Counts bytes strictly between start and end going forward; length 16, start 12, end 3 gives
     * 6, and end == start + 1 gives the full length.
     */
    private int wrapOffset(int start, int end, int length) {
        if (start < 0) {
            return 0;
        }

        if (end <= start) {
            return length - (start) - 1 + end;
        } else {
            if (end == start + 1) {
                return length;
            } else {
                return end - (start) - 1;
            }
        }
    }
}
