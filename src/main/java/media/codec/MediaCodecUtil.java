package media.codec;

import android.util.Pair;

import com.google.android.exoplayer2.Format;

/**
 * Codec queries used by {@link MediaCodecCapability}; the work is done by ExoPlayer's
 * {@link com.google.android.exoplayer2.mediacodec.MediaCodecUtil}.
 */
public final class MediaCodecUtil {

    /**
     * Thrown when an error occurs querying the device for its underlying media capabilities.
     * Unchecked, so that it reaches {@link MediaCodecCapability#isFormatSupported(Format)} through
     * the private checks that call {@link #maxH264DecodableFrameSize()}.
     */
    public static class DecoderQueryException extends RuntimeException {

        private DecoderQueryException(Throwable cause) {
            super("Failed to query underlying media codecs", cause);
        }
    }

    private MediaCodecUtil() {
    }

    /**
     * Returns the codec profile and level parsed from the {@link Format#codecs} string, or null
     * when it can't be worked out.
     */
    public static Pair<Integer, Integer> getCodecProfileAndLevel(Format format) {
        return com.google.android.exoplayer2.mediacodec.MediaCodecUtil.getCodecProfileAndLevel(format);
    }

    /**
     * Returns the maximum frame size (in pixels) supported by the device's H.264 decoder.
     */
    public static int maxH264DecodableFrameSize() {
        try {
            return com.google.android.exoplayer2.mediacodec.MediaCodecUtil.maxH264DecodableFrameSize();
        } catch (com.google.android.exoplayer2.mediacodec.MediaCodecUtil.DecoderQueryException e) {
            throw new DecoderQueryException(e);
        }
    }
}
