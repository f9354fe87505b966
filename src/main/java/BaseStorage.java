import java.io.IOException;
import java.io.InputStream;

/**
 * Default storage does nothing: listing and opening return null, existence checks false, counts 0
 * and strings empty. Subclasses override only the operations they support.
 */
public class BaseStorage {
  protected String name="";
  public String[] listEntries(String mask) { return null;}
  public final String getName() { return name;}
  public boolean exists(String name) { return false;}
  public int readBytes(int len, byte[] buffer,int offset,int length) throws IOException { return 0;}
  public int writeBytes(int len, byte[] buffer,int offset,int length) throws IOException { return 0;}
  public int seekTo(int pos) throws IOException { return 0;}
  public int skipBytes(int length) throws IOException { return 0;}
  public int getLength(String name) { return 0;}
  public int openForWrite(String name,boolean append) throws IOException { return 0;}
  public InputStream openStream(String name) throws IOException { return null;}
  public int delete(String name) { return 0;}
  public String getUrl() { return "";}
  public String getType() { return "";}
}
