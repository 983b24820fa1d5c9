package app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
  Number parsing and formatting, and reading of the bundled resources.
*/
public final class
Numbers
{
  /** The number in s, or defValue where s is null or not a number. */
  public static int parseInt(String s, int defValue)
  {
    if(s != null)
      try{
        return Integer.parseInt(s.trim());
      }
      catch(NumberFormatException x){
      }
    return defValue;
  }

  public static String format(int value)
  { return Integer.toString(value);
  }

  /** value as a percentage of max. */
  public static String format(int value, int max)
  { return Integer.toString(max > 0 ? (int)((long)value * 100 / max) : 0) + '%';
  }

  /** A resource bundled with the application; null where there is none. */
  public static InputStream getResourceAsStream(String name)
  { return Numbers.class.getResourceAsStream(name);
  }

  /** A bundled image; null where it can not be read. */
  public static Image loadImage(String name)
  {
    try{
      return Image.createImage(name);
    }
    catch(Exception x){
      return null;
    }
  }

  /**
    Reads the stream to its end; flag 2 closes it afterwards.
  */
  public static byte[] readFully(InputStream in, int flags) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[1024];
    try{
      for(int n; (n = in.read(buf)) > 0; )
        out.write(buf, 0, n);
    }
    finally{
      if((flags & 2) != 0)
        in.close();
    }
    return out.toByteArray();
  }

  private Numbers()
  {
  }
}
