/*
 * Remaps the channels of 16-bit PCM audio. Each output channel copies the sample from the input
 * channel named at the same position in the map. A new map is stored by setChannelMap and checked
 * by onConfigure, but queueInput only uses it once onFlush has copied it into pendingChannelMap,
 * so a flush must follow configuration before any input is queued. onReset clears both maps.
 */
package buffer.shuffle;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor.AudioFormat;
import androidx.media3.common.audio.AudioProcessor.UnhandledAudioFormatException;
import androidx.media3.common.audio.BaseAudioProcessor;
import androidx.media3.common.util.Assertions;

import java.nio.ByteBuffer;

final class ChannelMappingProcessor extends BaseAudioProcessor {
    private int[] channelMap;
    private int[] pendingChannelMap;

    public void setChannelMap(int[] channelMap) {
        this.channelMap = channelMap;
    }

    @Override
    public AudioFormat onConfigure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException {
        // Entry i of the map is the input channel index for output channel i, so the map's length
        // sets the output channel count.
        int[] channelMap = this.channelMap;
        if (channelMap == null) {
            // With no map set, the processor reports itself inactive and audio passes through
            // unchanged.
            return AudioFormat.NOT_SET;
        }
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            throw new UnhandledAudioFormatException(inputAudioFormat);
        }
        // A remap is needed when the channel count changes or any entry differs from its own
        // position. With stereo input, {1,0} swaps left and right and is active, {0} keeps left
        // only and is active, and {0,1} is an identity map that leaves the processor inactive.
        boolean active = inputAudioFormat.channelCount != channelMap.length;
        for (int i = 0; i < channelMap.length; i++) {
            int channelIndex = channelMap[i];
            // Every index must refer to an existing input channel, or configuration fails for this
            // format.
            if (channelIndex >= inputAudioFormat.channelCount) {
                throw new UnhandledAudioFormatException(inputAudioFormat);
            }
            active |= channelIndex != i;
        }
        if (active) {
            return new AudioFormat(inputAudioFormat.sampleRate, channelMap.length, C.ENCODING_PCM_16BIT);
        }
        return AudioFormat.NOT_SET;
    }

    @Override
    public void queueInput(ByteBuffer inputBuffer) {
        int[] channelMap = Assertions.checkNotNull(this.pendingChannelMap);
        int position = inputBuffer.position();
        int limit = inputBuffer.limit();
        // Each input frame yields exactly one output frame. For 400 bytes of stereo input (4 bytes
        // per frame), that is 100 frames, and a one-entry map needs 100 × 2 = 200 output bytes.
        ByteBuffer buffer = replaceOutputBuffer(((limit - position) / inputAudioFormat.bytesPerFrame) * outputAudioFormat.bytesPerFrame);
        while (position < limit) {
            for (int channelIndex : channelMap) {
                // Each sample is two bytes, so a channel's sample sits at offset channelIndex * 2
                // within the frame. The absolute getShort leaves the input position untouched, and
                // the loop steps through frames itself.
                buffer.putShort(inputBuffer.getShort(position + (channelIndex * 2)));
            }
            position += inputAudioFormat.bytesPerFrame;
        }
        // Marks the whole input as consumed, since the reads above never advance its position.
        inputBuffer.position(limit);
        buffer.flip();
    }

    @Override
    protected void onFlush() {
        // A flush is the point at which the latest configured map takes effect for queueInput.
        this.pendingChannelMap = this.channelMap;
    }

    @Override
    protected void onReset() {
        this.pendingChannelMap = null;
        this.channelMap = null;
    }
}
