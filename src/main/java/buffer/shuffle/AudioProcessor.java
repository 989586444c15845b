package buffer.shuffle;

import java.nio.ByteBuffer;

/**
 * Takes PCM audio in one format and gives it out in another. A caller configures the input format,
 * flushes, queues input and reads the output; reset returns the processor to its unconfigured state.
 */
public interface AudioProcessor {

    /** Format of PCM audio: sample rate, channel count and encoding (2 is 16-bit PCM). */
    final class AudioFormat {
        public static final AudioFormat NOT_SET = new AudioFormat(-1, -1, -1);

        public final int sampleRate;
        public final int channelCount;
        public final int encoding;
        public final int bytesPerFrame;

        public AudioFormat(int sampleRate, int channelCount, int encoding) {
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
            this.encoding = encoding;
            // Only 16-bit PCM has a known sample size here.
            this.bytesPerFrame = encoding == 2 ? channelCount * 2 : -1;
        }

        @Override
        public String toString() {
            return "AudioFormat[sampleRate=" + sampleRate + ", channelCount=" + channelCount
                    + ", encoding=" + encoding + "]";
        }
    }

    /** Thrown when a processor can't handle an input format. */
    final class UnhandledAudioFormatException extends Exception {
        public UnhandledAudioFormatException(AudioFormat inputAudioFormat) {
            super("Unhandled input format: " + inputAudioFormat);
        }
    }

    /**
     * Configures the processor for the input format and returns the output format, or
     * {@link AudioFormat#NOT_SET} when the processor is not active. Takes effect at the next flush.
     */
    AudioFormat configure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException;

    /** Whether the last configure made the processor change the audio. */
    boolean isActive();

    /** Processes the input from its position to its limit; the result is read with getOutput. */
    void queueInput(ByteBuffer inputBuffer);

    /** Returns the output produced so far; a later call returns only what was produced after it. */
    ByteBuffer getOutput();

    /** Drops pending output and applies the last configuration. */
    void flush();

    /** Drops output and configuration. */
    void reset();
}
