// Stand-in for the protocol library's parsed packet (the library is not served here).
package cn.icomon.icbleprotocol;

/** One result of {@link ICBleProtocol#a(byte[])}: its status and the frame it holds. */
public class a_2 {

    public enum a_3 {
        ICBlePacketStatusPerfect,
        ICBlePacketStatusImperfect,
        ICBlePacketStatusVerifyError,
        ICBlePacketStatusError
    }

    /** Status of the frame. */
    public a_3 a;
    /** The whole frame once perfect (for {@link ICBleProtocol#c}); otherwise the bytes received. */
    public byte[] b;

    a_2(a_3 status, byte[] data) {
        this.a = status;
        this.b = data;
    }
}
