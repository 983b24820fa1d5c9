package app;

/**
  Operations on file paths of the form "root/folder/name.ext".
*/
public final class
Paths
{
  /** The folder of the path, without the trailing slash. */
  public static String directoryOf(String path)
  {
    int i = path.lastIndexOf('/');
    return i < 0 ? "" : path.substring(0, i);
  }

  /** Resolves a name relative to the folder of the given file. */
  public static String resolve(String file, String name)
  {
    String folder = directoryOf(file);
    return folder.length() == 0 ? name : folder + '/' + name;
  }

  /**
    The path of the file in folder (the file's own folder where null) with the
    name of the file, its extensions (and a trailing ".zip") replaced by ext.
  */
  public static String buildPath(String file, String folder, String ext)
  {
    String name = file.substring(file.lastIndexOf('/') + 1);
    if(name.toLowerCase().endsWith(".zip"))
      name = name.substring(0, name.length() - 4);
    int dot = name.lastIndexOf('.');
    if(dot > 0)
      name = name.substring(0, dot);
    return resolve(folder == null ? file : folder + "/", name + '.' + ext);
  }

  private Paths()
  {
  }
}
