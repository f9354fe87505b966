import com.siemens.mp.io.File;

public final class FileStorage2 extends BaseStorage {
	
	private String path = null;
	private File file = new File();

	public final String[] listEntries(String p) {
		name = p;
		// Relative paths are turned into paths on the "a:" drive.
		return File.list("a:" +p);
	}

	public final boolean exists(String p) {
		return File.isDirectory("a:"+p);
	}

	public final int writeBytes(int p, byte[] b, int start, int length) {
		// Always writes from offset 0 and ignores start, so only calls with start 0 behave as
		// expected.
		return file.write(p, b, 0, length);
	}

	public final int readBytes(int p, byte[] b, int start, int length) {
		return file.read(p, b, 0, length);
	}

	public final int seekTo(int p) {
		return file.close(p);
	}

	public final int skipBytes(int p) {
		return file.length(p);
	}

	public final int getLength(String p) {
		// A name with no '/' or '\\' is passed on as is; any path gets the "a:" prefix.
		return ((p.indexOf('/') < 0 && p.indexOf('\\') < 0)) ? File.exists(p) : File.exists("a:"+p);
	}

	public final String getType() {
		return "save ok";
	}

	public final int openForWrite(String p, boolean w) {
		path = ((p.indexOf('/') < 0 && p.indexOf('\\') < 0)) ? p : "a:"+p;
		return file.open(path);
	}

	public final int delete(String p) {
		return (p.indexOf('/') < 0 && p.indexOf('\\') < 0) ? File.delete(p) : File.delete("a:"+p);
	}

	public final String getUrl() {
		// Uses the path from the last open(), so it is null until open has been called.
		return "file://"+path;
	}
}
