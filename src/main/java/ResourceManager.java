import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * The game's resources and saved data: resources by number or by path, the string table, and
 * records and strings kept in RMS. Writes made without flush wait in memory until flush().
 */
public class ResourceManager
{
  private Hashtable strings;
  private Hashtable pending = new Hashtable();

  /**
   * Resource id as a stream, or null when the jar holds no resource of that number. Every image,
   * sprite and sound ships under its number, so the loader's direct names are never needed here.
   */
  public static InputStream openResource(int id)
  {
    return ResourceManager.class.getResourceAsStream("/" + id);
  }

  public static byte[] loadRawBytes(int id)
  {
    return loadResourceBytes("/" + id);
  }

  /**
   * Bytes of a jar resource, or null when it is absent or unreadable.
   */
  public static byte[] loadResourceBytes(String path)
  {
    try
    {
      InputStream is = ResourceManager.class.getResourceAsStream(path);
      if (is == null)
        return null;

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] chunk = new byte[1024];
      int n;
      while ((n = is.read(chunk)) > 0)
        out.write(chunk, 0, n);
      is.close();
      return out.toByteArray();
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Text of string id from the table /strings.txt, one "id=text" line each; "" when absent.
   */
  public String getString(int id)
  {
    if (this.strings == null)
    {
      this.strings = new Hashtable();
      try
      {
        String table = new String(loadResourceBytes("/strings.txt"), "UTF-8");
        int start = 0;
        while (start < table.length())
        {
          int end = table.indexOf('\n', start);
          if (end == -1)
            end = table.length();
          String line = table.substring(start, end);
          int eq = line.indexOf('=');
          if (eq > 0)
            this.strings.put(Integer.valueOf(line.substring(0, eq).trim()), line.substring(eq + 1).trim());
          start = end + 1;
        }
      }
      catch (Exception e)
      {
      }
    }
    String text = (String)this.strings.get(Integer.valueOf(id));
    return (text == null ? "" : text);
  }

  public byte[] readRecord(int id)
  {
    return read("r" + id);
  }

  public void writeRecord(int id, byte[] data, boolean flush)
  {
    write("r" + id, data, flush);
  }

  public String readString(String key)
  {
    try
    {
      byte[] data = read("s" + key);
      return (data == null ? null : new String(data, "UTF-8"));
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public void writeString(String key, String value, boolean flush)
  {
    try
    {
      write("s" + key, value.getBytes("UTF-8"), flush);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Commits every pending write, each to record 1 of a record store of its own name.
   */
  public synchronized void flush()
  {
    for (Enumeration e = this.pending.keys(); e.hasMoreElements();)
    {
      String name = (String)e.nextElement();
      byte[] data = (byte[])this.pending.get(name);
      try
      {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        if (rs.getNumRecords() == 0)
          rs.addRecord(data, 0, data.length);
        else
          rs.setRecord(1, data, 0, data.length);
        rs.closeRecordStore();
      }
      catch (Exception ex)
      {
      }
    }
    this.pending.clear();
  }

  private synchronized byte[] read(String name)
  {
    byte[] data = (byte[])this.pending.get(name);
    if (data != null)
      return data;
    try
    {
      RecordStore rs = RecordStore.openRecordStore(name, false);
      data = rs.getRecord(1);
      rs.closeRecordStore();
      return data;
    }
    catch (Exception e)
    {
      return null;
    }
  }

  private synchronized void write(String name, byte[] data, boolean flush)
  {
    this.pending.put(name, data);
    if (flush)
      flush();
  }
}
