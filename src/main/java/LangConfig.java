/*
 * Loads a fixed number of text lines from the resource /bin/<lang>.<suffix> and serves them by
 * index. The constructor builds the path and calls load, which opens the resource and falls back
 * to the English file of the same suffix when the requested one is missing. parse then fills the
 * slots in order with readLine. Slots that are never read hold a row of asterisks. valid drops to
 * 0 whenever the fallback path is taken.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

public final class LangConfig {
    int valid = 1;
	private int count;
	String name;
	private String suffix;
	String filePath;
	private String[] strings;

	public LangConfig(String lang, String suffix, int count) {
		this.suffix = suffix;
		this.count = count;
		strings = new String[this.count];
		name = lang;
		filePath = "/bin/" + name + "." + suffix;
		load(filePath);
		if(valid==0) return;
	}

	/**
	 * Any index outside 0..count-1, or a slot left null, gives a placeholder instead of an
	 * exception. For example, with count 10, get(10) returns "*******".
	 */
	public final String get(int i) {
		return i < 0 || i >= strings.length || strings[i] == null ? 
			"*******" : strings[i];
	}

	private void load(String fn) {
		Class clazz = getClass();
		if (fn == null) {fn = "/bin/en." + suffix; valid=0;}
		
		InputStream is = null;
			is = clazz.getResourceAsStream(fn);
			// A missing resource sets valid to 0, and the English file is read instead.
			if (is == null) {fn = "/bin/en." + suffix; valid=0; is = clazz.getResourceAsStream(fn);}
		InputStreamReader reader;
		if(is!=null) {
			try {
			reader = new InputStreamReader(is, "UTF-8");}
			catch(UnsupportedEncodingException _e){
			reader = new InputStreamReader(is);
			}
		}
		else {
		// Reached when neither the requested file nor the English file exists, so every slot gets
		// the placeholder.
		for (int i = 0; i < count; i++) {
				strings[i] = "******";
			}
			return;
		}
		parse(reader);
		try { reader.close(); } catch (IOException e) {}
		}

	private void parse(Reader reader)  {

		int i = 0;
		StringBuffer buf = new StringBuffer();
		
		while (i < count) {
			buf.delete(0, buf.length());
			// readLine returns -1 only on an IOException. At end of stream it returns 0 with an
			// empty buffer, so the remaining slots are filled with empty strings rather than
			// "***".
			if (readLine(buf, reader) == -1) {
				break;
			}
			try{
			strings[i++] = buf.toString();
			}catch(NullPointerException _e){}
		}
			for (; i < count; i++) {
			strings[i] = "***";
		}
	
	}

	/**
	 * Reads one line into buf, skipping leading line breaks.
	 *
	 * @return -1 if there is no reader or reading fails, 0 otherwise.
	 */
private static int readLine(StringBuffer buf, Reader is) {

    try {
		if(is==null) return -1;

		int c = 0;
  try {                     
     while((c = is.read())=='\r' || c=='\n');
        while( c!='\r' && c!='\n'
        && c !=-1 && c !=0xffff) {
            buf.append((char)c);
			c = is.read();
        }
  }catch (java.lang.OutOfMemoryError e) {}
        return 0;

    } catch (IOException e) {
        return -1;
    }
}

}
