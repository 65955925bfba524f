// Stand-in for the native core's belt-hash context (mivodor.mobile.BeltHashCtx, bound from Go's
// hash.Hash), which can't be had: belt-hash of STB 34.101.31, computed here. sum(b) returns b
// followed by the digest and leaves the state as it was.
package stubs;

import java.util.Arrays;
import mivodor.mobile.BeltHashCtx;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BeltHashCtx.class)
public class ShadowBeltHashCtx {
    /** The substitution H of the standard. */
    private static final byte[] H = hex(
            "B194BAC80A08F53B366D008E584A5DE4" +
            "8504FA9D1BB6C7AC252E72C202FDCE0D" +
            "5BE3D61217B96181FE6786AD716B890B" +
            "5CB0C0FF33C356B835C405AED8E07F99" +
            "E12BDC1AE28257EC703FCCF095EE8DF1" +
            "C1AB76389FE678CAF7C6F860D5BB9C4F" +
            "F33C657B637C306ADD4EA7799EB23D31" +
            "3E98B56E27D3BCCF591E181F4C5AB793" +
            "E9DEE72C8F0C0FA62DDB49F46F739647" +
            "06075316ED247A3739CBA38303A98BF6" +
            "92BD9B1CE5D141015445FBC95E4D0EF2" +
            "682080AA227D642F2687F93490405511" +
            "BE32971343FC9A48A02A885F194B09A1" +
            "7ECDA4D01544AF8CA58450BF66D2E88A" +
            "A2D7465242A8DFB36974C551EB232921" +
            "D4EFD9B43A622875911410EA776CDA1D");

    private int[] h;
    private int[] s;
    private long length;
    private final byte[] block = new byte[32];

    {
        reset();
    }

    @Implementation
    protected static int __New() {
        // This stub always returns 0, whereas gomobile's Go side creates the object and returns
        // its reference number; here the hash state lives in this shadow's own fields instead.
        return 0;
    }

    @Implementation
    protected long blockSize() {
        return 32;
    }

    @Implementation
    protected long size() {
        return 32;
    }

    @Implementation
    protected void reset() {
        h = words(H, 0, 8);
        s = new int[4];
        length = 0;
    }

    @Implementation
    protected long write(byte[] data) {
        for (byte b : data) {
            block[(int) (length++ % 32)] = b;
            if (length % 32 == 0) step(block, h, s);
        }
        return data.length;
    }

    @Implementation
    protected byte[] sum(byte[] b) {
        int[] hh = h.clone();
        int[] ss = s.clone();
        int rest = (int) (length % 32);
        if (rest > 0) step(Arrays.copyOf(Arrays.copyOf(block, rest), 32), hh, ss);
        long bits = length * 8;
        int[] y = compress(new int[] {(int) bits, (int) (bits >>> 32), 0, 0}, ss, hh);
        byte[] out = b == null ? new byte[0] : b;
        byte[] digest = Arrays.copyOf(out, out.length + 32);
        for (int i = 0; i < 32; i++) digest[out.length + i] = (byte) (y[4 + i / 4] >>> (8 * (i % 4)));
        return digest;
    }

    /** One 32-byte block: (t, h) = compress(X1, X2, h), s ^= t. */
    private static void step(byte[] x, int[] h, int[] s) {
        int[] r = compress(words(x, 0, 4), words(x, 16, 4), h);
        for (int i = 0; i < 4; i++) s[i] ^= r[i];
        System.arraycopy(r, 4, h, 0, 8);
    }

    /** compress(X1, X2, X3 || X4): S in words 0..3, then Y in words 4..11. */
    private static int[] compress(int[] x1, int[] x2, int[] x34) {
        int[] x3 = Arrays.copyOfRange(x34, 0, 4);
        int[] x4 = Arrays.copyOfRange(x34, 4, 8);
        int[] st = xor(xor(encrypt(xor(x3, x4), concat(x1, x2)), x3), x4);
        int[] notS = new int[4];
        for (int i = 0; i < 4; i++) notS[i] = ~st[i];
        int[] y1 = xor(encrypt(x1, concat(st, x4)), x1);
        int[] y2 = xor(encrypt(x2, concat(notS, x3)), x2);
        return concat(st, concat(y1, y2));
    }

    /** Block encryption E(x, k), the key words taken cyclically. */
    private static int[] encrypt(int[] x, int[] k) {
        int a = x[0], b = x[1], c = x[2], d = x[3], t;
        for (int i = 1; i <= 8; i++) {
            int j = 7 * i - 7;
            b ^= g(a + k[j % 8], 5);
            c ^= g(d + k[(j + 1) % 8], 21);
            a -= g(b + k[(j + 2) % 8], 13);
            int e = g(b + c + k[(j + 3) % 8], 21) ^ i;
            b += e;
            c -= e;
            d += g(c + k[(j + 4) % 8], 13);
            b ^= g(a + k[(j + 5) % 8], 21);
            c ^= g(d + k[(j + 6) % 8], 5);
            t = a;
            a = b;
            b = t;
            t = c;
            c = d;
            d = t;
            t = b;
            b = c;
            c = t;
        }
        return new int[] {b, d, a, c};
    }

    /** G_r: each byte through H, then rotated left by r bits. */
    private static int g(int u, int r) {
        int v = 0;
        for (int i = 0; i < 32; i += 8) v |= (H[(u >>> i) & 0xff] & 0xff) << i;
        return Integer.rotateLeft(v, r);
    }

    private static int[] words(byte[] b, int offset, int count) {
        int[] w = new int[count];
        for (int i = 0; i < count * 4; i++) w[i / 4] |= (b[offset + i] & 0xff) << (8 * (i % 4));
        return w;
    }

    private static int[] xor(int[] a, int[] b) {
        int[] r = new int[a.length];
        for (int i = 0; i < a.length; i++) r[i] = a[i] ^ b[i];
        return r;
    }

    private static int[] concat(int[] a, int[] b) {
        int[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
