/*
 * Tests ChannelMappingProcessor on 16-bit stereo PCM. map() configures a fresh processor with a
 * channel map, queues interleaved samples in a native-order direct buffer and reads back the
 * reordered shorts. The other tests cover when the processor reports itself active and which
 * formats or maps configure rejects.
 */
package buffer.shuffle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.audio.AudioProcessor.AudioFormat;
import androidx.media3.common.audio.AudioProcessor.UnhandledAudioFormatException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelMappingProcessorTest {
    /**
     * 44100 Hz, two channels, encoding 2 (16-bit PCM).
     */
    private static final AudioFormat STEREO_16BIT = new AudioFormat(44100, 2, 2);

    private static short[] map(int[] channelMap, short... samples) throws Exception {
        ChannelMappingProcessor processor = new ChannelMappingProcessor();
        processor.setChannelMap(channelMap);
        processor.configure(STEREO_16BIT);
        // configure only sets the pending format; flush makes it take effect before input is
        // queued.
        processor.flush();
        // Two bytes per sample, in native order to match the short view used for reading and
        // writing.
        ByteBuffer input = ByteBuffer.allocateDirect(samples.length * 2).order(ByteOrder.nativeOrder());
        input.asShortBuffer().put(samples);
        processor.queueInput(input);
        ByteBuffer output = processor.getOutput();
        short[] result = new short[output.remaining() / 2];
        output.asShortBuffer().get(result);
        return result;
    }

    @Test
    public void swapsAndSelectsChannels() throws Exception {
        // Map {1, 0} swaps each frame: (1,2),(3,4) become (2,1),(4,3); map {0} keeps only the
        // first channel: 1, 3.
        assertArrayEquals(new short[] {2, 1, 4, 3}, map(new int[] {1, 0}, (short) 1, (short) 2, (short) 3, (short) 4));
        assertArrayEquals(new short[] {1, 3}, map(new int[] {0}, (short) 1, (short) 2, (short) 3, (short) 4));
    }

    @Test
    public void noMapOrIdentityMapIsNotActive() throws Exception {
        ChannelMappingProcessor processor = new ChannelMappingProcessor();
        processor.configure(STEREO_16BIT);
        assertFalse(processor.isActive());
        // An identity map leaves audio unchanged, so the processor stays inactive; reset clears
        // the map and makes it inactive again.
        processor.setChannelMap(new int[] {0, 1});
        processor.configure(STEREO_16BIT);
        assertFalse(processor.isActive());
        processor.setChannelMap(new int[] {1, 0});
        processor.configure(STEREO_16BIT);
        assertTrue(processor.isActive());
        processor.reset();
        processor.configure(STEREO_16BIT);
        assertFalse(processor.isActive());
    }

    @Test(expected = UnhandledAudioFormatException.class)
    public void refusesEncodingOtherThan16Bit() throws Exception {
        ChannelMappingProcessor processor = new ChannelMappingProcessor();
        processor.setChannelMap(new int[] {1, 0});
        // Encoding 4 is not 16-bit, so configure throws.
        processor.configure(new AudioFormat(44100, 2, 4));
    }

    @Test(expected = UnhandledAudioFormatException.class)
    public void refusesChannelIndexPastChannelCount() throws Exception {
        ChannelMappingProcessor processor = new ChannelMappingProcessor();
        // Index 2 names a third channel in a two-channel input, so configure throws.
        processor.setChannelMap(new int[] {0, 2});
        processor.configure(STEREO_16BIT);
    }
}
