/*
 * Defines a storage interface built around integer handles: open returns a handle that readBytes,
 * writeBytes, getSize and close then take. Every method here returns a fixed null, zero, false or
 * empty string, so any real behaviour must come from an override.
 */
import java.io.IOException;
import java.io.InputStream;

public class BaseStorage {
  /**
   * Starts empty rather than null, so the final getName returns an empty string until something
   * assigns a name.
   */
  protected String name="";
  public String[] listEntries(String mask) { return null;}
  public final String getName() { return name;}
  public boolean isDirectory(String name) { return false;}
  public int readBytes(int handle, byte[] buffer,int offset,int length) throws IOException { return 0;}
  public int writeBytes(int handle, byte[] buffer,int offset,int length) throws IOException { return 0;}
  public int close(int handle) throws IOException { return 0;}
  public int getSize(int handle) throws IOException { return 0;}
  public int exists(String name) { return 0;}
  public int open(String name,boolean write) throws IOException { return 0;}
  public InputStream openStream(String name) throws IOException { return null;}
  public int delete(String name) { return 0;}
  public String getUrl() { return "";}
  public String getSavedMessage() { return "";}
}
