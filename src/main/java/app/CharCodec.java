package app;

import java.io.InputStream;

/**
  The numbered texts of the user interface (read from /texts.ini) and the
  single byte code pages. A code page is named by its IANA name or its MIBenum
  code; its table maps each byte 0..255 to a Unicode char. The negative
  codes -1, -2 and -3 stand for UTF-16LE, UTF-16BE and UTF-8 text that the
  readers decode to Unicode themselves.
*/
public final class
CharCodec
{
  /**
   * NAMES and CODES are parallel: the code at index i names the code page at index i, and both
   * lookups in indexOf depend on that pairing.
   */
  private static final String[] NAMES = { "iso-8859-1", "windows-1252", "windows-1251", "koi8-r", "utf-8" };
  private static final int[] CODES = { 4, 2252, 2251, 2084, 106 };

  public static final int defaultEncoding = 2251;
  public static final char[] defaultTable = new char[256];
  public static int platformEncoding = 4;
  public static final char[] uiCharMap = new char[256];

  private static TextProperties texts;

  static
  {
    // Wrapping the code in an Integer makes indexOf match by code rather than by name.
    loadTable(new Integer(defaultEncoding), defaultTable);
    String platform = System.getProperty("microedition.encoding");
    // A platform encoding that is unknown or not a single byte code page (utf-8 included) falls
    // back to the iso-8859-1 table and code.
    if(platform != null && loadTable(platform, uiCharMap) != null)
      platformEncoding = encodingCode(platform);
    else
      loadTable(new Integer(platformEncoding), uiCharMap);
  }

  /** Text number n of the text table. */
  public static String getText(int n)
  {
    // Loaded once. If reading fails, texts stays an empty object, so every later call answers "#n"
    // and never retries.
    if(texts == null){
      texts = new TextProperties();
      try{
        InputStream in = Numbers.getResourceAsStream("/texts.ini");
        texts.text = new String(Numbers.readFully(in, 2), "UTF-8");
      }
      catch(Exception x){
      }
    }
    String s = texts.getValue(Integer.toString(n));
    return s == null ? "#" + n : s;
  }

  /** Text number n with each "{i}" replaced by args[i]. */
  public static String format(int n, Object[] args)
  {
    String s = getText(n);
    for(int i = 0; i < args.length; i++){
      String key = "{" + i + "}";
      // p skips past the inserted argument, so an argument that itself holds "{i}" is not replaced
      // again.
      for(int p = 0; (p = s.indexOf(key, p)) >= 0; p += String.valueOf(args[i]).length())
        s = s.substring(0, p) + args[i] + s.substring(p + key.length());
    }
    return s;
  }

  private static int indexOf(Object nameOrCode)
  {
    for(int i = 0; i < NAMES.length; i++)
      if(nameOrCode instanceof Integer ? ((Integer)nameOrCode).intValue() == CODES[i]
          : NAMES[i].equals(((String)nameOrCode).toLowerCase()))
        return i;
    return -1;
  }

  /** The code of the named code page; the default encoding where unknown. */
  public static int encodingCode(String name)
  {
    int i = indexOf(name);
    return i < 0 ? defaultEncoding : CODES[i];
  }

  /**
    Fills dest with the chars of the single byte code page given by name or
    code; returns its name, or null where it is not a known single byte code page.
  */
  public static String loadTable(Object nameOrCode, char[] dest)
  {
    int i = indexOf(nameOrCode);
    // utf-8 is listed only so its name and code resolve; it has no byte table.
    if(i < 0 || CODES[i] == 106)
      return null;
    byte[] bytes = new byte[256];
    for(int b = 0; b < 256; b++)
      bytes[b] = (byte)b;
    try{
      // dest is only written once the whole page has decoded, so an unsupported charset leaves it
      // unchanged.
      new String(bytes, 0, 256, NAMES[i]).getChars(0, 256, dest, 0);
    }
    catch(Exception x){
      return null;
    }
    return NAMES[i];
  }

  public static void fillCodePage(Object nameOrCode, char[] dest)
  { loadTable(nameOrCode, dest);
  }

  /**
    Fills 128 chars for each code page of codes: the Unicode chars of its bytes
    128..255, 0xFFFF where there is none.
  */
  public static void fillUnicodeMap(int[] codes, char[] charMap)
  {
    // Code t fills charMap[t*128 .. t*128+127]. With three codes charMap needs 384 chars, and byte
    // 200 of the second code lands at 128+72 = 200.
    char[] table = new char[256];
    for(int t = 0; t < codes.length; t++){
      boolean known = loadTable(new Integer(codes[t]), table) != null;
      for(int b = 0; b < 128; b++)
        charMap[(t << 7) + b] = known ? table[128 + b] : '\uFFFF';
    }
  }

  /** s with each char replaced by its byte in the table charMap ('?' where it has none). */
  public static String encode(String s, char[] charMap)
  {
    StringBuffer sb = new StringBuffer();
    for(int i = 0; i < s.length(); i++){
      char c = s.charAt(i);
      // ASCII stays as it is. Other chars are searched from byte 255 down to 128, so the highest
      // matching byte wins; with no match b ends at 127 and '?' is written.
      int b = c < 128 ? c : 255;
      while(b >= 128 && charMap[b] != c)
        b--;
      sb.append(b < 128 && c >= 128 ? '?' : (char)b);
    }
    return sb.toString();
  }

  /** Whether the table holds Hebrew or Arabic letters. */
  public static boolean isRightToLeft(char[] charMap)
  {
    // 0x0590..0x06FF covers the Hebrew and Arabic blocks. A null table counts as left to right.
    if(charMap != null)
      for(int b = 128; b < 256; b++)
        if(charMap[b] >= 0x0590 && charMap[b] < 0x0700)
          return true;
    return false;
  }

  public static boolean isUnicode(int enc)
  { return enc == -1 || enc == -2 || enc == -3;
  }

  public static boolean isMultiByte(int enc)
  { return isUnicode(enc);
  }

  public static boolean isNativeEncoding(int enc)
  { return isUnicode(enc);
  }

  private CharCodec()
  {
  }
}
