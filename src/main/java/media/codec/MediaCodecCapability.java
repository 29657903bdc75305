package media.codec;

import android.graphics.Point;
import android.media.MediaCodecInfo.AudioCapabilities;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCodecInfo.VideoCapabilities;
import android.util.Log;
import android.util.Pair;

import com.google.android.exoplayer2.Format;

import java.util.Objects;

import app.focus.Strings;

import media.codec2.MimeTypes;
import codec2.Util;

public final class MediaCodecCapability {

    public static final String TAG = Strings.get("");

    /**
     * The name of the codec that this instance describes.
     */
    public final String name;

    /**
     * The MIME type handled by the codec.
     */
    public final String mimeType;

    /**
     * The MIME type that the codec uses.
     */
    public final String codecMimeType;

    /**
     * The capabilities of the underlying codec instance, or null if this information is not
     * available.
     */
    public final CodecCapabilities capabilities;

    public final boolean hardwareAccelerated;

    /**
     * Whether the codec supports seamless resolution switches.
     */
    public final boolean adaptive;

    /**
     * Whether the codec supports secure decryption.
     */
    public final boolean secure;

    /**
     * Whether the MIME type is a video type.
     */
    public final boolean isVideo;

    /**
     * @param name The name of the codec.
     * @param mimeType A mime type supported by the codec.
     * @param capabilities The capabilities of the codec, or null if not known.
     * @param forceDisableAdaptive Whether {@link #adaptive} should be forced to false.
     * @param forceSecure Whether {@link #secure} should be forced to true.
     */
    public MediaCodecCapability(
            String name,
            String mimeType,
            String codecMimeType,
            CodecCapabilities capabilities,
            boolean hardwareAccelerated,
            boolean tunnel,
            boolean adaptivePlayback,
            boolean tunneledPlayback,
            boolean forceDisableAdaptive,
            boolean forceSecure) {
        this.name = Objects.requireNonNull(name);
        this.mimeType = mimeType;
        this.codecMimeType = codecMimeType;
        this.capabilities = capabilities;
        this.hardwareAccelerated = hardwareAccelerated;

        adaptive = !forceDisableAdaptive && capabilities != null && Util.sdkInt >= 19 && capabilities.isFeatureSupported(Strings.get(""));
        // The feature is queried but its result is not stored.
        if (capabilities != null && Util.sdkInt >= 21 && capabilities.isFeatureSupported(Strings.get(""))) {
        }

        secure = forceSecure || (capabilities != null && Util.sdkInt >= 21 && capabilities.isFeatureSupported(Strings.get("")));

        isVideo = MimeTypes.isVideo(mimeType);
    }

    /**
     * Creates an instance with the given properties.
     */
    public static MediaCodecCapability create(String name, String mimeType, String codecMimeType, CodecCapabilities capabilities, boolean tunnel, boolean adaptivePlayback, boolean tunneledPlayback, boolean forceDisableAdaptive, boolean forceSecure) {
        return new MediaCodecCapability(name, mimeType, codecMimeType, capabilities,
                false, tunnel, adaptivePlayback, tunneledPlayback, forceDisableAdaptive, forceSecure);
    }

    /**
     * Returns the supported {@link CodecProfileLevel}s.
     */
    public CodecProfileLevel[] getProfileLevels() {
        return capabilities != null && capabilities.profileLevels != null ? capabilities.profileLevels : new CodecProfileLevel[0];
    }

    /**
     * Returns whether this codec instance can decode samples of the given {@link Format}.
     *
     * @param format The media format.
     * @return Whether this codec instance can decode samples of the given {@link Format}.
     */
    public boolean isFormatSupported(Format format) throws MediaCodecUtil.DecoderQueryException {
        if (!isSampleMimeTypeSupported(format)) {
            return false;
        }
        if (!isCompatibleAudioFormat(format)) {
            return false;
        }
        if (!isCompatibleVideoFormat(format)) {
            return false;
        }
        return true;
    }

    /**
     * Returns whether the codec is adaptive for the purposes of a specific format. This is equivalent
     * to {@link #adaptive} where the format is taken into account.
     */
    public boolean isSeamlessAdaptationSupported(Format format) {
        if (isVideo) {
            return adaptive;
        } else {
            Pair<Integer, Integer> codecProfileAndLevel = MediaCodecUtil.getCodecProfileAndLevel(format);
            return codecProfileAndLevel != null && codecProfileAndLevel.first == CodecProfileLevel.AACObjectXHE;
        }
    }

    /**
     * Returns whether a codec configured for one format can be reused for another.
     *
     * @param oldFormat The format of media currently being played.
     * @param newFormat The format of the media that will be played in the codec.
     * @return Whether the codec can be reused.
     */
    public boolean canReuseCodec(Format oldFormat, Format newFormat, boolean theAdaptiveOnly) {
        if (isVideo) {
            return oldFormat.sampleMimeType.equals(newFormat.sampleMimeType)
                    && oldFormat.rotationDegrees == newFormat.rotationDegrees
                    && (adaptive || (oldFormat.width == newFormat.width && oldFormat.height == newFormat.height))
                    && (!theAdaptiveOnly && newFormat.colorInfo == null
                    || Util.areEqual(oldFormat.colorInfo, newFormat.colorInfo));
        }
        if (Strings.get("").equals(mimeType)
                && oldFormat.sampleMimeType.equals(newFormat.sampleMimeType)
                && oldFormat.channelCount == newFormat.channelCount
                && oldFormat.sampleRate == newFormat.sampleRate) {
            Pair<Integer, Integer> oldCodecProfileAndLevel = MediaCodecUtil.getCodecProfileAndLevel(oldFormat);
            Pair<Integer, Integer> newCodecProfileAndLevel = MediaCodecUtil.getCodecProfileAndLevel(newFormat);
            return oldCodecProfileAndLevel != null
                    && newCodecProfileAndLevel != null
                    && oldCodecProfileAndLevel.first == CodecProfileLevel.AACObjectXHE
                    && newCodecProfileAndLevel.first == CodecProfileLevel.AACObjectXHE;
        }
        return false;
    }

    /**
     * Returns whether the codecs of the given {@link Format} match this instance's {@link #mimeType}
     * and supported profile levels.
     *
     * @param format The format of media samples.
     */
    private boolean isSampleMimeTypeSupported(Format format) {
        String codecMimeType = format.codecs;
        if (codecMimeType == null || mimeType == null) {
            return true;
        }
        String mediaMimeType = MimeTypes.getMediaMimeType(codecMimeType);
        if (mediaMimeType == null) {
            return true;
        }
        if (!mimeType.equals(mediaMimeType)) {
            logNoSupport(Strings.get("") + codecMimeType + Strings.get("") + mediaMimeType);
            return false;
        }
        Pair<Integer, Integer> codecProfileAndLevel = MediaCodecUtil.getCodecProfileAndLevel(format);
        if (codecProfileAndLevel == null) {
            // If we don't know any better, we assume that the profile and level are supported.
            return true;
        }

        int profile = codecProfileAndLevel.first;
        int level = codecProfileAndLevel.second;
        if (!isVideo && profile != CodecProfileLevel.AACObjectXHE) {
            // Profile and level checks are not required.
            return true;
        }
        for (CodecProfileLevel capabilities : getProfileLevels()) {
            if (capabilities.profile == profile && capabilities.level >= level) {
                return true;
            }
        }
        // No matching profile/level found.
        logNoSupport(Strings.get("") + codecMimeType + Strings.get("") + mediaMimeType);
        return false;
    }

    /**
     * Returns whether this instance is suitable for decoding the {@code format}'s audio samples.
     *
     * @param format The input media sample format.
     */
    private boolean isCompatibleAudioFormat(Format format) {
        if (!isVideo && Util.sdkInt >= 21) {
            int sampleRate = format.sampleRate;
            if (sampleRate != -1 && !isAudioSampleRateSupportedV21(sampleRate)) {
                return false;
            }
            int channelCount = format.channelCount;
            return channelCount == -1 || isAudioChannelCountSupportedV21(channelCount);
        }
        return true;
    }

    /**
     * Whether this instance is suitable for decoding the {@code format}'s video samples.
     *
     * @param format       The input media sample format.
     * @return Whether this instance is suitable for decoding the {@code format}'s video samples.
     */
    private boolean isCompatibleVideoFormat(Format format) {
        if (!isVideo) {
            return true;
        }
        int width = format.width;
        if (width <= 0 || format.height <= 0) {
            return true;
        }
        if (Util.sdkInt >= 21) {
            return isVideoSizeAndRateSupportedV21(width, format.height, format.frameRate);
        } else {
            boolean isWithinResSL;
            isWithinResSL = width * format.height <= MediaCodecUtil.maxH264DecodableFrameSize();
            if (!isWithinResSL) {
                StringBuilder builder = new StringBuilder();
                builder.append(Strings.get(""));
                builder.append(format.width).append("");
                logNoSupport(builder.append(format.height).toString());
            }
            return isWithinResSL;
        }
    }

    /**
     * Returns whether this instance is suitable for decoding video with the specified characteristics.
     *
     * @param width  The frame width in pixels.
     * @param height The frame height in pixels.
     */
    public boolean isVideoSizeAndRateSupportedV21(
            int width, int height, double frameRate) {
        if (capabilities == null) {
            logNoSupport(Strings.get(""));
            return false;
        }
        VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
        if (videoCapabilities == null) {
            logNoSupport(Strings.get(""));
            return false;
        }

        if (isSizeAndRateSupportedV21(videoCapabilities, width, height, frameRate)) {
            return true;
        }
        // Retry with width and height swapped, except for one codec on one device.
        if (width < height
                && !(Strings.get("").equals(name) && Strings.get("").equals(Util.device))
                && isSizeAndRateSupportedV21(videoCapabilities, height, width, frameRate)) {
            String message = Strings.get("") + width + Strings.get("") + height + Strings.get("") + frameRate;
            StringBuilder builder = new StringBuilder();
            builder.append(Strings.get(""));
            builder.append(message);
            builder.append(Strings.get(""));
            builder.append(name).append("");
            builder.append(mimeType).append("");
            Log.d(TAG, builder.append(Util.model).append(Strings.get("")).toString());
            return true;
        }
        logNoSupport(
                Strings.get("") + width + Strings.get("") + height + Strings.get("") + frameRate);
        return false;
    }

    /**
     * Returns whether this instance is suitable for decoding audio with the specified sampling rate.
     *
     * @param sampleRate The minimum sample rate required, in Hertz.
     */
    private boolean isAudioSampleRateSupportedV21(int sampleRate) {
        if (capabilities == null) {
            logNoSupport(Strings.get(""));
            return false;
        }
        AudioCapabilities audioCapabilities = capabilities.getAudioCapabilities();
        if (audioCapabilities == null) {
            logNoSupport(Strings.get(""));
            return false;
        } else if (!audioCapabilities.isSampleRateSupported(sampleRate)) {
            logNoSupport(Strings.get("") + sampleRate);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns whether this instance is suitable for decoding audio with the specified channel count.
     *
     * @param channelCount The required number of channels.
     */
    private boolean isAudioChannelCountSupportedV21(int channelCount) {
        if (capabilities == null) {
            logNoSupport(Strings.get(""));
            return false;
        }
        AudioCapabilities audioCapabilities = capabilities.getAudioCapabilities();
        if (audioCapabilities == null) {
            logNoSupport(Strings.get(""));
            return false;
        }
        int maxChannelCount = audioCapabilities.getMaxInputChannelCount();
        // When the reported channel count looks unreliable, assume a limit based on the MIME type.
        if (maxChannelCount <= 1
                && (Util.sdkInt < 26 || maxChannelCount <= 0)
                && !Strings.get("").equals(mimeType)
                && !Strings.get("").equals(mimeType)
                && !Strings.get("").equals(mimeType)
                && !Strings.get("").equals(mimeType)
                && !Strings.get("").equals(mimeType)
                && !Strings.get("").equals(mimeType)
                && !Strings.get("").equals(mimeType)
                && !Strings.get("").equals(mimeType)
                && !Strings.get("").equals(mimeType)
                && !Strings.get("").equals(mimeType)
                && !Strings.get("").equals(mimeType)) {
            int assumedMaxChannelCount;
            if (Strings.get("").equals(mimeType)) {
                assumedMaxChannelCount = 6;
            } else if (Strings.get("").equals(mimeType)) {
                assumedMaxChannelCount = 16;
            } else {
                assumedMaxChannelCount = 30;
            }
            Log.w(TAG, Strings.get("") + name + Strings.get("") + maxChannelCount + Strings.get("") + assumedMaxChannelCount + Strings.get(""));
            maxChannelCount = assumedMaxChannelCount;
        }
        if (maxChannelCount >= channelCount) {
            return true;
        } else {
            logNoSupport(Strings.get("") + channelCount);
            return false;
        }
    }


    public static Point alignedSize(VideoCapabilities videoCapabilities, int width, int height) {
        int widthAlignment = videoCapabilities.getWidthAlignment();
        int heightAlignment = videoCapabilities.getHeightAlignment();
        return new Point(
                Util.ceilDivide(width, widthAlignment) * widthAlignment,
                Util.ceilDivide(height, heightAlignment) * heightAlignment);
    }

    public static boolean isSizeAndRateSupportedV21(
            VideoCapabilities capabilities, int width, int height, double frameRate) {
        Point alignedSize = alignedSize(capabilities, width, height);
        int alignedWidth = alignedSize.x;
        int alignedHeight = alignedSize.y;
        if ((frameRate != -1) && !(frameRate <= 0)) {
            return capabilities.areSizeAndRateSupported(alignedWidth, alignedHeight, Math.floor(frameRate));
        } else {
            return capabilities.isSizeSupported(alignedWidth, alignedHeight);
        }
    }

    public final void logNoSupport(String message) {
        StringBuilder builder = new StringBuilder();
        builder.append(Strings.get(""));
        builder.append(message);
        builder.append(Strings.get(""));
        builder.append(name).append("");
        builder.append(mimeType).append("");
        Log.d(TAG, builder.append(Util.model).append(Strings.get("")).toString());
    }

    @Override
    public String toString() {
        return name;
    }

}
