/*
 * Checks that FrameReader rebuilds what FrameEncoder wrote when the bytes arrive split differently
 * from the frames: two frames in one read, one frame over several reads, a frame far larger than
 * the reads, and an empty frame followed by the stream's end. ChunkedInput plays a socket and
 * never returns more than the rest of its current chunk.
 */
package app.frame

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.EOFException
import java.io.InputStream

class FrameCodecTest {

    /** Hands out the given chunks, one per read call, as a socket would. */
    private class ChunkedInput(private val chunks: List<ByteArray>) : InputStream() {
        private var index = 0
        private var offset = 0
        /**
         * Single-byte reads throw, so any use of read() by the reader fails the test.
         */
        override fun read(): Int = throw UnsupportedOperationException()
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (index == chunks.size) return -1
            val chunk = chunks[index]
            // Example: chunks of 100 and 300 bytes with len 256 give reads of 100, 256 and 44,
            // then -1.
            val n = minOf(len, chunk.size - offset)
            System.arraycopy(chunk, offset, b, off, n)
            offset += n
            if (offset == chunk.size) { index++; offset = 0 }
            return n
        }
    }

    /**
     * Copies from the buffer's position to its limit, moving the position to the limit.
     */
    private fun bytesOf(buffer: java.nio.ByteBuffer): ByteArray =
        ByteArray(buffer.remaining()).also { buffer.get(it) }

    /**
     * Different seeds give different bytes at every index, so a frame returned in the wrong place
     * fails the comparison.
     */
    private fun payload(size: Int, seed: Int) = ByteArray(size) { (it * 31 + seed).toByte() }

    @Test
    fun twoFramesInOneReadAndOneFrameOverTwoReads() {
        val first = payload(40, 1)
        val second = payload(60, 2)
        val third = payload(300, 3)
        val encodedThird = FrameEncoder.encode(third)
        val reader = FrameReader(
            ChunkedInput(listOf(
                FrameEncoder.encode(first) + FrameEncoder.encode(second),
                encodedThird.copyOfRange(0, 100),
                encodedThird.copyOfRange(100, encodedThird.size)
            )), 1024, 4096
        )
        assertArrayEquals(first, bytesOf(reader.readFrame()))
        assertArrayEquals(second, bytesOf(reader.readFrame()))
        assertArrayEquals(third, bytesOf(reader.readFrame()))
    }

    @Test
    fun frameLargerThanTheBufferInShortReads() {
        val message = payload(5000, 7)
        val encoded = FrameEncoder.encode(message)
        // Cuts the encoded frame into 990-byte reads, the last one shorter.
        val chunks = (encoded.indices step 990).map { encoded.copyOfRange(it, minOf(it + 990, encoded.size)) }
        val reader = FrameReader(ChunkedInput(chunks), 1024, 8192)
        assertArrayEquals(message, bytesOf(reader.readFrame()))
    }

    @Test
    fun emptyFrameOverTwoReadsThenTheStreamEnds() {
        val encoded = FrameEncoder.encode(ByteArray(0))
        val reader = FrameReader(ChunkedInput(listOf(encoded.copyOfRange(0, 4), encoded.copyOfRange(4, encoded.size))), 1024, 4096)
        assertArrayEquals(ByteArray(0), bytesOf(reader.readFrame()))
        // Once the stream ends between frames, the next readFrame throws EOFException.
        assertThrows(EOFException::class.java) { reader.readFrame() }
    }
}
