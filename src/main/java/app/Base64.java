/*
 * Decodes standard Base64 text (A–Z, a–z, 0–9, '+', '/', with '=' padding) from a char range into
 * bytes, using a reverse lookup table built once from the alphabet by the static initializers.
 */
package app;

public final class Base64 {

  private final static char[] ALPHABET = new char[64];
  static {
    int i = 0;
    for (int c = 'A'; c <= 'Z'; ++c)
      ALPHABET[i++] = (char)c;
    for (int c = 'a'; c <= 'z'; ++c)
      ALPHABET[i++] = (char)c;
    for (int c = '0'; c <= '9'; ++c)
      ALPHABET[i++] = (char)c;
    ALPHABET[i++] = '+';
    ALPHABET[i] = '/';
  }

  private final static byte[] DECODE_TABLE;
  static {
    // The table covers the 128 ASCII codes; -1 marks every character outside the alphabet so
    // decode can reject it.
    DECODE_TABLE = new byte[128];
    for (int i = 0; i < DECODE_TABLE.length; i++)
      DECODE_TABLE[i] = -1;
    for (int i = 0; i < 64; i++)
      DECODE_TABLE[ALPHABET[i]] = (byte)i;
  }

  public static byte[] decode(char[] data, int start, int stop) {
    // The length check runs before padding is stripped, so "QQ==" (four chars) passes.
    if (((stop - start) % 4) != 0)
      throw new IllegalArgumentException
        ("Length of Base64 encoded input string is not a multiple of 4.");

    while (stop > start && data[stop-1] == '=')
      --stop;

    // Size comes from the unpadded length: "QQ==" leaves 2 chars, and 2*3/4 gives 1 byte.
    byte[] decodedData = new byte[(stop - start) * 3 / 4];
    int p = start, q = 0;

    while (p < stop) {
      int x, z, w;
      char c0 = data[p++], c1 = data[p++];
      // Missing characters in a short final group become 'A' (value 0), adding only zero bits.
      char c2 = p < stop ? data[p++] : 'A';
      char c3 = p < stop ? data[p++] : 'A';

      if (c0 > 127 || c1 > 127 || c2 > 127 || c3 > 127)
        throw new IllegalArgumentException
          ("Illegal character in Base64 encoded data.");

      byte b0 = DECODE_TABLE[c0], b1 = DECODE_TABLE[c1];
      byte b2 = DECODE_TABLE[c2], b3 = DECODE_TABLE[c3];

      if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0)
        throw new IllegalArgumentException
          ("Illegal character in Base64 encoded data.");

      z = (b0 << 2) | (b1 >>> 4);
      w = ((b1 & 0xF) << 4) | (b2 >>> 2);
      x = ((b2 & 3) << 6) | b3;
      decodedData[q++] = (byte) z;
      // These guards keep the short final group from writing past the output array.
      if (q < decodedData.length)
        decodedData[q++] = (byte) w;
      if (q < decodedData.length)
        decodedData[q++] = (byte) x;
    }

    return decodedData;
  }

  private Base64() {
  }
}
