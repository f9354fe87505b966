import com.siemens.mp.io.File;

public final class FileStorage2 extends BaseStorage {
	
	private String path = null;
	private File file = new File();

	public final String[] listEntries(String path) {
		name = path;
		return File.list("a:" +path);
	}

	public final boolean isDirectory(String path) {
		return File.isDirectory("a:"+path);
	}

	public final int writeBytes(int handle, byte[] b, int start, int length) {
		return file.write(handle, b, 0, length);
	}

	public final int readBytes(int handle, byte[] b, int start, int length) {
		return file.read(handle, b, 0, length);
	}

	public final int close(int handle) {
		return file.close(handle);
	}

	public final int getSize(int handle) {
		return file.length(handle);
	}

	public final int exists(String path) {
		return ((path.indexOf('/') < 0 && path.indexOf('\\') < 0)) ? File.exists(path) : File.exists("a:"+path);
	}

	public final String getSavedMessage() {
		return "save ok";
	}

	public final int open(String name, boolean write) {
		// For example, "songs/a.mid" becomes "a:songs/a.mid", while "a.mid" stays as it is.
		path = ((name.indexOf('/') < 0 && name.indexOf('\\') < 0)) ? name : "a:"+name;
		return file.open(path);
	}

	public final int delete(String path) {
		return (path.indexOf('/') < 0 && path.indexOf('\\') < 0) ? File.delete(path) : File.delete("a:"+path);
	}

	public final String getUrl() {
		return "file://"+path;
	}
}
