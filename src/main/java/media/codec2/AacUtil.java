/*
 * Reads an AAC AudioSpecificConfig bit stream and returns its sample rate and channel count as a
 * Pair. The audio object type and sample rate use escape codes for larger values. Explicit SBR/PS
 * signalling replaces the sample rate with the extension rate and reads the underlying object
 * type. When forceReadToEnd is set, it also checks the object type, walks the general-audio
 * specific fields and rejects unsupported error-protection settings. It also has two trace helpers
 * that call android.os.Trace only on API 18 and above.
 */
package media.codec2;

import android.os.Trace;
import android.util.Pair;

import parser.ParserException;
import codec2.Util;
import util.Assertions;

public final class AacUtil {

    public static final byte[] NAL_START_CODE = new byte[]{0, 0, 0, 1};
    /**
     * Indexed by the 4-bit sample rate index 0 to 12. Index 15 means an explicit 24-bit rate
     * follows instead.
     */
    public static final int[] SAMPLE_RATE_TABLE = new int[]{96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    /**
     * Indexed by the 4-bit channel configuration, so any value 0 to 15 is in range. -1 marks a
     * configuration with no supported count; for example, configuration 7 gives 8 channels.
     */
    public static final int[] CHANNEL_COUNT_TABLE = new int[]{0, 1, 2, 3, 4, 5, 6, 8, -1, -1, -1, 7, 8, -1, 8, -1};

    /**
     * Below API 18 this does nothing. On newer versions each call must be paired with
     * endTraceSection on the same thread.
     */
    public static void beginTraceSection(final String sectionName) {
        if (Util.sdkInt >= 18) {
            Trace.beginSection(sectionName);
        }
    }

    public static void endTraceSection() {
        if (Util.sdkInt >= 18) {
            Trace.endSection();
        }
    }

    /**
     * For example, index 3 gives 48000, and index 15 reads the next 24 bits as the rate. Indexes
     * 13 and 14 fail the assertion.
     */
    public static int parseSampleRate(BitReader br) {
        int sampleRateIndex = br.readBits(4);
        int i;
        if (sampleRateIndex == 15) {
            i = br.readBits(24);
        } else {
            Assertions.check(sampleRateIndex < 13);
            i = SAMPLE_RATE_TABLE[sampleRateIndex];
        }
        return i;
    }

    public static Pair<Integer, Integer> parseAacConfig(BitReader br, boolean forceReadToEnd) throws ParserException {
        int audioObjectTypeIndication = br.readBits(5);
        if (audioObjectTypeIndication == 31) {
            // Escape value 31 means six more bits follow and 32 is added to them. For example, 31
            // followed by 3 gives type 35.
            audioObjectTypeIndication = br.readBits(6) + 32;
        }

        int sampleRate = parseSampleRate(br);
        int channelConfiguration = br.readBits(4);
        // For types 5 and 29 the second sample rate read is the extension rate, and it replaces
        // the first. The object type that follows replaces the signalling type, and type 22
        // carries its own channel configuration.
        if (audioObjectTypeIndication == 5 || audioObjectTypeIndication == 29) {
            sampleRate = parseSampleRate(br);
            int extendedAudioObjectType = br.readBits(5);
            if (extendedAudioObjectType == 31) {
                extendedAudioObjectType = br.readBits(6) + 32;
            }
            audioObjectTypeIndication = extendedAudioObjectType;

            if (audioObjectTypeIndication == 22) {
                channelConfiguration = br.readBits(4);
            }
        }

        // parseAacConfigBytes passes false, so that path skips all of these checks and reads only
        // the leading fields.
        if (forceReadToEnd) {
            switch (audioObjectTypeIndication) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 6:
                case 7:
                case 17:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                    break;
                default:
                    throw new ParserException(android.support.v4.media.b_2.c("MA8RFBVJDBFNB1ISAkRVWgkRWlQOVFFBFUdAFFcOQg==", new StringBuilder(), audioObjectTypeIndication));
            }

            // Skips one flag bit. If the next bit is set, a 14-bit delay field follows and is
            // skipped as well.
            br.skipBits(1);
            if (br.readBit()) {
                br.skipBits(14);
            }

            boolean extensionFlag3 = br.readBit();
            // Configuration 0 means the channel layout is given elsewhere in the stream, which
            // this parser does not read.
            if (channelConfiguration == 0) {
                throw new UnsupportedOperationException();
            }

            if (audioObjectTypeIndication == 6 || audioObjectTypeIndication == 20) {
                br.skipBits(3);
            }

            if (extensionFlag3) {
                if (audioObjectTypeIndication == 22) {
                    br.skipBits(16);
                }

                if (audioObjectTypeIndication == 17 || audioObjectTypeIndication == 19 || audioObjectTypeIndication == 20 || audioObjectTypeIndication == 23) {
                    br.skipBits(3);
                }

                br.skipBits(1);
            }

            // These error-resilient types carry a 2-bit epConfig, and values 2 and 3 are rejected.
            switch (audioObjectTypeIndication) {
                case 17:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                    int epConfig = br.readBits(2);
                    if (epConfig == 2 || epConfig == 3) {
                        throw new ParserException(android.support.v4.media.b_2.c("MA8RFBVJDBFNB1ISBkFyXAhXXFFeEQ==", new StringBuilder(), epConfig));
                    }
            }
        }

        int channelCount = CHANNEL_COUNT_TABLE[channelConfiguration];
        // Fails for configurations marked -1 in the table, such as 8.
        Assertions.check(channelCount != -1);
        return Pair.create(sampleRate, channelCount);
    }

    /**
     * Wraps the bytes in a BitReader and reads only the leading fields, without the object type
     * checks.
     */
    public static Pair<Integer, Integer> parseAacConfigBytes(byte[] config) throws ParserException {
        return parseAacConfig(new BitReader(config), false);
    }

}
