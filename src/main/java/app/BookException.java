package app;

import java.io.IOException;

/**
  An error in a book or resource file: a message, the path of the file and the
  exception that caused it, each of them optional.
*/
public final class
BookException extends IOException
{
  public final String path;
  public final Throwable cause;

  public BookException(String message, String path, Throwable cause)
  {
    super(message);
    this.path = path;
    this.cause = cause;
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append(getMessage());
    if(path != null)
      sb.append(": ").append(path);
    if(cause != null)
      sb.append(" (").append(cause.toString()).append(')');
    return sb.toString();
  }
}
