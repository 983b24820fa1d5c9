/*
 * Keeps resource paths as one string that starts with '\n' and ends each entry with '\n', so a
 * lookup is indexOf("\n" + entry + "\n"). An entry is a file path, a folder path ending in '/', or
 * "fc:" plus a folder, which marks that the folder's listing is stored. load and save use the same
 * layout: a short item count, that many UTF strings, then the index as one UTF string. addPath
 * lists a folder through ResourceFile.listDir the first time one of its paths is seen;
 * updateFolder, removeFolder and listFolder edit or read those listings.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
  Text encoded index of resource paths and folder listings.
*/
public final class
ResourceIndex
{
  private String index;
  private String[] items;

  public static boolean enabled = true;

  /**
   * folderIndex lists, in the same '\n' form, each folder ensureFolderIndexed has visited.
   * failedFolders holds folders whose listing threw and stays null until the first failure.
   */
  private String folderIndex = "\n", failedFolders;

  public final String[] getItems()
  { return items;
  }

  public final void setItems(String[] items)
  { this.items = items;
  }

  static ResourceIndex instance = new ResourceIndex();

  public final void load(byte[] data)
  {
    try{
      items = null;

      if(data != null){
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        short count;

        // A count of zero or less leaves items null, which matches save writing 0 for null items.
        if((count = in.readShort()) > 0){
          items = new String[count];
          for(short i = 0; i < count; i++)
            items[i] = in.readUTF();
        }

        index = in.readUTF();
        in.close();
      }
      else{
        index = "\n";
        items = null;
      }
    }
    catch(Exception x){
      // A truncated stream resets to an empty index, and items read before the failure are
      // dropped.
      index = "\n";
      items = null;
    }
  }

  public final void save(DataOutputStream output) throws IOException
  {
    if(items == null)
      output.writeShort(0);
    else{
      output.writeShort(items.length);
      for(int i = 0; i < items.length; i++)
        output.writeUTF(items[i]);
    }
    output.writeUTF(index);
  }

  /**
   * "a/b/c.txt" gives folder "a/b/", and a path with no '/' gives "". The folder is recorded
   * before it is listed, so a failed listing is not retried. A folder starting with a failed
   * folder is skipped. The method returns whether path is an entry.
   */
  private boolean ensureFolderIndexed(String path) throws IOException
  {
    if(folderIndex != null){
      String folder = path.substring(0, path.lastIndexOf('/') + 1);
      if(folderIndex.indexOf("\n" + folder + "\n") < 0){
        folderIndex += folder + "\n";
        int i, j;

        if(failedFolders != null)
          for(i = 0; (j = failedFolders.indexOf('\n', i)) != -1; i = j + 1)
            if(folder.startsWith(failedFolders.substring(i, j)))
              return false;

        try{
          updateFolder(folder, ResourceFile.listDir(folder), true);
        }
        catch(IOException x){
          if(failedFolders == null) failedFolders = "";
          failedFolders += folder + '\n';
          return false;
        }
      }
    }
    return index.indexOf("\n" + path + "\n") >= 0;
  }

  public final void addPath(String path) throws IOException
  {
    // Paths with no '/' are never appended.
    if(!ensureFolderIndexed(path))
      if(path.lastIndexOf('/') > -1)
        // only recorded when its folder has a listing entry
        if(hasFolderEntry(path.substring(0, path.lastIndexOf('/') + 1)))
          index += path + "\n";
  }

  private boolean hasFolderEntry(String folder)
  { return index.indexOf("\nfc:" + folder + "\n") > -1;
  }

  /**
   * With store, it drops every entry under folder except those under subfolders still in current.
   * It then appends folder, its marker and folder plus each name, and returns the index. Without
   * store, it calls removeFolder(folder, true), appends the same entries and returns null.
   */
  public final String updateFolder(String folder, String[] current, boolean store)
  {
    int i = 1, j = 0;

    if(store){
      StringBuffer index = new StringBuffer();
      index.append('\n');

      while((j = this.index.indexOf('\n', i)) > -1){
        boolean append = true;
        String entry = this.index.substring(i, j);
        String orig = entry;
        i = j + 1;
        if(entry.startsWith("fc:")) entry = entry.substring(3);

        if(entry.startsWith(folder)){
          append = false;
          if(!entry.equals(folder)){
            int length = folder.length();
            // keep entries below subfolders that are still listed
            if((j = entry.indexOf('/', length)) != -1
                && (j != entry.length() - 1 || entry != orig)){
              entry = entry.substring(length, j + 1);
              for(int k = 0; k < current.length; k++)
                if(current[k].equals(entry)){ append = true; break; }
            }
          }
        }

        if(append) index.append(orig).append('\n');
      }

      index.append(folder).append('\n');
      index.append("fc:").append(folder).append('\n');
      for(i = 0; i < current.length; i++)
        index.append(folder).append(current[i]).append('\n');
      this.index = index.toString();
      return this.index;
    }
    else{
      StringBuffer index = new StringBuffer();
      for(i = 0; i < current.length; i++)
        index.append(folder).append(current[i]).append('\n');
      removeFolder(folder, true);
      this.index += folder + "\nfc:" + folder + "\n" + index;
    }
    return null;
  }

  public final void removePath(String path)
  {
    // This removes only the first match. The '\n' after path stays as the separator.
    int i = index.indexOf("\n" + path + "\n");
    if(i >= 0)
      index = index.substring(0, i) + index.substring(i + path.length() + 1);
  }

  public final void removeFolder(String path, boolean all)
  {
    int i, n, k;

    // With all false, an entry is kept when a '/' past path is not its last character, so
    // "fc:a/b/c/" survives for path "a/". After a cut, i stays in place because the rest of the
    // text starts with '\n'.
    for(i = 0; (i = index.indexOf("\nfc:" + path , i)) > -1;){
      n = index.indexOf('\n', i + 1);
      boolean remove = true;
      if(!all){
        if((k = index.indexOf('/', i + path.length() + 4)) != -1)
          if(k <= n && k != n - 1)
            remove = false;
      }

      if(remove)
        index = index.substring(0, i) + index.substring(n);
      else
        i = n;
    }

    // plain path entries
    for(i = 0; (i = index.indexOf("\n" + path, i)) > -1;){
      // The same rule applies to plain entries.
      n = index.indexOf('\n', i + 1);
      boolean remove = true;
      if(!all){
        if((k = index.indexOf('/', i + path.length() + 1)) != -1)
          if(k <= n && k != n - 1)
            remove = false;
      }

      if(remove)
        index = index.substring(0, i) + index.substring(n);
      else
        i = n;
    }
  }

  public final String[] listFolder(String folder)
  {
    if(hasFolderEntry(folder)){
      Vector res = new Vector();
      int i, j, k;

      for(i = 0; (i = index.indexOf("\n" + folder, i)) > -1;){
        j = index.indexOf('\n', i + 1);

        String entry;
        // An entry is kept only if it is a file (no '/') or a direct subfolder (one '/' at the
        // end). The folder's own entry fails the length check.
        if(i + folder.length() + 1 != j)
          if((k = (entry = index.substring(i + folder.length() + 1, j)).indexOf('/')) == -1
              || k == entry.length() - 1){
            // This is an insertion sort that ignores case. Equal names keep their index order, and
            // duplicates stay.
            String lower = entry.toLowerCase();
            for(k = 0; k < res.size(); k++)
              if(lower.compareTo(((String)res.elementAt(k)).toLowerCase()) < 0)
                break;

            if(k < res.size())
              res.insertElementAt(entry, k);
            else
              res.addElement(entry);
          }
        i = j;
      }
      String[] dir = new String[res.size()];
      res.copyInto(dir);
      return dir;
    }
    return null;
  }
}
