import com.siemens.mp.io.File;

public final class FileStorage2 extends BaseStorage {
	
	private String path = null;
	private File file = new File();

	public final String[] listFiles(String p) {
		currentDir = p;
		// Relative paths are turned into paths on the "a:" drive.
		return File.list("a:" +p);
	}

	public final boolean isDirectory(String p) {
		return File.isDirectory("a:"+p);
	}

	public final int write(int p, byte[] b, int start, int length) {
		// Always writes from offset 0 and ignores start, so only calls with start 0 behave as
		// expected.
		return file.write(p, b, 0, length);
	}

	public final int read(int p, byte[] b, int start, int length) {
		return file.read(p, b, 0, length);
	}

	public final int close(int p) {
		return file.close(p);
	}

	public final int length(int p) {
		return file.length(p);
	}

	public final int exists(String p) {
		// A name with no '/' or '\\' is passed on as is; any path gets the "a:" prefix.
		return ((p.indexOf('/') < 0 && p.indexOf('\\') < 0)) ? File.exists(p) : File.exists("a:"+p);
	}

	public final String getStatus() {
		return "save ok";
	}

	public final int open(String p, boolean w) {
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
