/*
 * Runs ChannelMappingProcessor twice over the same three stereo 16-bit frames, once with each
 * channel map, and prints the configured output format with the input and output samples. Each
 * pass builds a fresh processor and calls setChannelMap, configure, flush, queueInput and
 * getOutput in that order.
 */
package buffer.shuffle;

import androidx.media3.common.audio.AudioProcessor.AudioFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Maps three stereo frames with {1,0} (swap) and {0} (mono) and prints input and output. */
@RunWith(RobolectricTestRunner.class)
public class ChannelMappingExample {

    @Test
    public void run() throws Exception {
        // Three interleaved frames: left values 1, 2, 3 and right values -1, -2, -3, so the signs
        // in the output show which channel went where.
        short[] input = {1, -1, 2, -2, 3, -3};
        for (int[] channelMap : new int[][] {{1, 0}, {0}}) {
            ChannelMappingProcessor processor = new ChannelMappingProcessor();
            processor.setChannelMap(channelMap);
            AudioFormat output = processor.configure(new AudioFormat(48000, 2, 2));
            processor.flush();
            // Two bytes per sample, in native byte order, which the short views below also use.
            ByteBuffer buffer = ByteBuffer.allocateDirect(input.length * 2).order(ByteOrder.nativeOrder());
            buffer.asShortBuffer().put(input);
            // Writing through asShortBuffer leaves this buffer's own position at zero, so all
            // twelve bytes are queued.
            processor.queueInput(buffer);
            ByteBuffer out = processor.getOutput();
            // remaining() counts bytes, so halving it gives the sample count.
            short[] samples = new short[out.remaining() / 2];
            out.asShortBuffer().get(samples);
            System.out.println("map " + Arrays.toString(channelMap) + " -> " + output);
            System.out.println("  input:  " + Arrays.toString(input));
            System.out.println("  output: " + Arrays.toString(samples));
        }
    }
}
