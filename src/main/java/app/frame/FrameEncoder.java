/*
 * Builds frames in the layout CircularFrameBuffer parses: a 9-byte header, the payload and a
 * trailing 0x03, with both lengths stored big-endian.
 */
package app.frame;

public class FrameEncoder {

    // Frame layout: 0x02, payload length, frame length, payload, 0x03
    public static byte[] encode(byte[] message) {
        // Example: a 3-byte payload gives 13 bytes: 02, 00 00 00 03, 00 00 00 0D, the payload, 03.
        byte[] output = new byte[message.length + 10];
        output[0] = 2;
        byte[] messageSize = intToBytes(message.length);
        System.arraycopy(messageSize, 0, output, 1, messageSize.length);
        messageSize = intToBytes(message.length + 10);
        System.arraycopy(messageSize, 0, output, 5, messageSize.length);
        System.arraycopy(message, 0, output, 9, message.length);
        output[output.length - 1] = 3;
        return output;
    }

    /**
     * Same byte order readInt decodes.
     */
    private static byte[] intToBytes(int bufferSize) {
        byte[] bufferSizeBytes = new byte[4];
        bufferSizeBytes[0] = (byte) ((bufferSize >> 24) & 0xFF);
        bufferSizeBytes[1] = (byte) ((bufferSize >> 16) & 0xFF);
        bufferSizeBytes[2] = (byte) ((bufferSize >> 8) & 0xFF);
        bufferSizeBytes[3] = (byte) ((bufferSize) & 0xFF);
        return bufferSizeBytes;
    }
}
