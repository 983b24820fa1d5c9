package app;

/**
  Lookup utility object for simple name/value pairs.
  Pairs must start on their own line, where the name terminates with an equal
  sign ('=') and the rest of the line is the value.
  Values can not hold the new line character. New lines are to separate pairs.
*/
public final class
TextProperties
{
  public TextProperties()
  { this(null);
  }

  /**
   * Pairs are found as "\n" + name + "=", so text must start with '\n' and end with '\n'.
   */
  public TextProperties(String text)
  {
    this.text = text == null ? "\n" : text;
  }
  public String text;

  /**
    A new line character.
  */
  public static char newline = '\n';

  public final void setInt(String key, int value)
  { setValue(key, Integer.toString(value));
  }

  /**
   * A new name is appended at the end. Otherwise the value is replaced up to its '\n', and a null
   * value removes the line.
   */
  public final void setValue(String key, String value)
  {
    int i;
    String k = "\n" + key + '=';

    if((i = text.indexOf(k)) == -1){
      if(value != null)
        text = text + k.substring(1) + value + '\n';
    }
    else{
      if(value == "t")
        value = null;

      int j = text.indexOf('\n', i + 1);
      if(value == null)
        text = text.substring(0, i) + text.substring(j);
      else
        text = text.substring(0, i + k.length()) + value + text.substring(j);
    }
  }

  public final int getInt(String key, int defValue)
  { return Numbers.parseInt(getValue(key), defValue);
  }

  public final String getValue(String key)
  {
    String k = "\n" + key + "=", value = null;
    int i;

    if((i = text.indexOf(k)) != -1){
      int j = i + k.length(), nl = text.indexOf("\n", j);
      value = text.substring(j, nl);
    }


    return value;
  }

  /**
   * String storage gets the pieces, and int storage gets each piece's end index. Filling stops
   * when storage is full. For "a,b,c" with ',', String[2] gets {"a","b"} and int[3] gets {1,3,5}.
   * Other storage types throw ClassCastException.
   */
  public static int splitInto(String s, int from, int to, Object storage, char delimiter)
  {
    int count = 0;

    if(to == -1)
      to = s.length();

    int length = storage instanceof String[] ?
     ((String[])storage).length : ((int[])storage).length;
    for(int i = from, p = from; i <= to; i++)
      if(i == to || s.charAt(i) == delimiter)
        if(count < length){
          if(storage instanceof String[])
            ((String[])storage)[count] = s.substring(p, i);
          else if(storage instanceof int[])
            ((int[])storage)[count] = i;
          count++;
          p = i + 1;
          if(count >= length)
            break;
        }
    return count;
  }

  /**
   * Returns the name of the first line that begins with the given text, so "wid" finds "width" in
   * "\nwidth=5\n".
   */
  public final String findKey(String value)
  {
    value = "\n" + value;
    int i, j;
    if((i = text.indexOf(value)) < 0 || (j = text.indexOf('=', i)) <= -1)
      return null;
    return text.substring(i + 1, j);
  }
}
