package media.codec2;

import com.google.android.exoplayer2.util.ParsableBitArray;

/**
 * Reads bits from a byte array, most significant bit first; the work is done by ExoPlayer's
 * {@link ParsableBitArray}.
 */
public final class BitReader {

    private final ParsableBitArray bits;

    public BitReader(byte[] data) {
        bits = new ParsableBitArray(data);
    }

    /**
     * Reads up to 32 bits and returns them as an int.
     */
    public int readBits(int numBits) {
        return bits.readBits(numBits);
    }

    /**
     * Reads a single bit.
     */
    public boolean readBit() {
        return bits.readBit();
    }

    /**
     * Skips the given number of bits.
     */
    public void skipBits(int numBits) {
        bits.skipBits(numBits);
    }
}
