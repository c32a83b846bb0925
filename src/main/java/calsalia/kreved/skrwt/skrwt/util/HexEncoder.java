/*
 * Turns a byte array into lowercase hex characters, two per byte with the high nibble first,
 * through a single shared function object.
 */
package calsalia.kreved.skrwt.skrwt.util;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class HexEncoder extends Lambda<char[]> implements Function1<byte[], char[]> {
    public static final HexEncoder instance = new HexEncoder();

    HexEncoder() {
        super(1);
    }

    @Override
    public final char[] invoke(byte[] data) {
        Intrinsics.checkNotNullParameter(data, "data");
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        char[] result = new char[data.length * 2];
        int index = 0;
        for (byte b : data) {
            int next = index + 1;
            // The & 0xf mask is needed because the byte is sign-extended before the shift. For
            // example, byte 0xA3 gives 'a' here and '3' below.
            result[index] = hexDigits[b >>> 4 & 0xf];
            index = next + 1;
            result[next] = hexDigits[b & 0xf];
        }
        return result;
    }
}
