import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;

/**
 * Class to browse and choose file for operations like open, save etc.
 */
public final class FileChooser extends List implements Runnable, CommandListener {
    /**
     * Directory paths are kept ending in '/', root included. A null path means the chooser was
     * cancelled or the listing failed.
     */
    private BaseStorage fileSystem;
    private String path;
    /** Selected file name is stored here. */
    private String name;
    private ActionListener listener = null;
    private String[] entries;
    private Displayable parent;
    private Command upCommand = new Command(Messages.getString(60), Command.BACK, 1);
    private Command openCommand = new Command(Messages.getString(3), Command.ITEM, 1);
    private Command saveCommand;
    private Form loadingForm;
    private boolean saveMode;
    private String startPath;

    /**
     * Creates file chooser for specified mode.
     *
     * @param parent displayable of parent screen (will get control back on exit).
     * @param path last visited path
     * @param saveMode true for saving file, false for opening
     * @param fileSystem storage to browse
     */
    public FileChooser(Displayable parent, String path, boolean saveMode, BaseStorage fileSystem) {
        super(saveMode ? Messages.getString(62) : Messages.getString(63), List.IMPLICIT);
        this.fileSystem = fileSystem;
        this.saveMode = saveMode;
        this.parent = parent;
        this.path = path;
        startPath = path; //restored when the path is reset
        name = "";
        loadingForm = new Form(Messages.getString(64));
        loadingForm.append("\n\n" + Messages.getString(65) + "..");
        // Up is offered only outside record mode. Open is offered only in record mode when not
        // saving.
        if(!EditModel.recordMode) addCommand(upCommand);
		
        if (this.saveMode) {
            saveCommand = new Command(Messages.getString(66), Command.SCREEN, 0);
            addCommand(saveCommand);
		} 
		else if (EditModel.recordMode) addCommand(openCommand);
        addCommand(OptionsScreen.backCommand);
        
        setCommandListener(this);
        // Listing starts at once; the loading form stays up until run finishes.
        refresh();
    }
    
    /**
     * Set listener notified when a file is chosen or the chooser is closed
     *
     * @param listener the listener
     */
    public final void setListener(ActionListener listener) {
        this.listener = listener;
    }

    public final void commandAction(Command c, Displayable d) {
       try {
            if (c == upCommand) {
                //Strings end with '/' incl. root.
                if (this.path.length() >= 3) {
                    // Cuts the last component: "/music/midi/" becomes "/music/" and "/a/" becomes
                    // "/". A path shorter than 3 characters, such as "/", stays as it is.
                    int pos = this.path.lastIndexOf('/', this.path.length() - 2);
                    this.path = (pos >= 0) ? this.path.substring(0, pos + 1) : "/";
                }
                refresh();
            }else if (c == openCommand) {
					// The path is made to end with a separator before the selected entry name is
					// stored.
					int index = this.getSelectedIndex();
                    String root = this.path;
                     if (root.length() > 0) {
                        char ch = root.charAt(root.length() - 1);
                        if (ch != '/' && ch != '\\') root += "/";
                    }
                    this.path = root;
					this.name = entries[index];
					if (listener != null) {
							listener.actionPerformed(0);
					}
				} else if(c==OptionsScreen.backCommand) {
				// Null path marks cancel, so getFullPath returns null when the listener asks for
				// it.
				this.path = null;
				if (listener != null) {
    	            	listener.actionPerformed(0);
				}
                } else if (c==saveCommand) {
						// The listener reads the name itself through getFullPath; its failure is
						// shown over the parent screen.
						if(listener != null) {
							try {
		                    	listener.actionPerformed(0);
	                        }
    	                    catch(Exception e) { 
								Alert alert = new Alert(Messages.getString(12), 
	                    		Messages.getString(20) + ":" + "\nlistener.actionPerformed " + e.getMessage(), null, null);
								MixerMain.display.setCurrent(alert,parent);
	                        }
						}
                } else {
                    int index = this.getSelectedIndex();
                    String root = this.path;
                    if (root.length() > 0) {
                        char ch = root.charAt(root.length() - 1);
                        if (ch != '/' && ch != '\\') root += "/";
                    }
                    this.path = root;
					String file = root + entries[index];
                    // An entry for which isDirectory() is true is entered as a directory. Any other
                    // entry is picked as the file in open mode, and ignored in save mode.
                    if (fileSystem.isDirectory(file)) {
                        this.name = "";
                        this.path = file;
                    if (this.path.charAt(this.path.length() - 1) != '/') this.path = this.path + '/';
					refresh();
                    } else {
                        if (!this.saveMode) {
                            this.name = entries[index];
                            if (listener != null) {
                                listener.actionPerformed(0);
                            }
                        }
                    }
                }           
        } catch (Exception e) {
   			Alert alert = new Alert(Messages.getString(12), 
    		Messages.getString(20) + ":" + "\nFileChooser " + e.getMessage(), null, null);    //Error
    		MixerMain.display.setCurrent(alert,parent);
        }
    }

    private void refresh() {
        // Listing runs on its own thread so the command handler returns while storage is read.
        MixerMain.display.setCurrent(loadingForm);
        (new Thread(this)).start();
   }
   public final void run()  {
	try {
            // After cancel or an error, browsing restarts from the constructor's path.
            if (this.path == null) {
                this.path = this.startPath;
            }
    this.entries=fileSystem.listEntries(this.path);
			// The path is replaced by the storage's own name, which the ticker then shows.
			this.path = fileSystem.getName();
            // Deleting from the end keeps the remaining indices valid.
            for (int i = size()-1; i >= 0; i--) {
                delete(i);
            }
            if (entries != null) {
				for (int i = 0; i < entries.length; i++) {
					insert(i, entries[i], null); 
				}
			}
            setTicker(new Ticker(this.path));
            MixerMain.display.setCurrent(this);
    } catch (Exception e) {
    		Alert alert = new Alert(
    			Messages.getString(21),
    			Messages.getString(21)+":" + "\n"
    			+ e.getMessage()+"\npath="+this.path,null, null);
     		MixerMain.display.setCurrent(alert,parent);
     		// Resetting path makes getFullPath return null and the next refresh start again from
     		// startPath.
     		this.path = null;
    		this.name = "";
    }
	}



    /**
     * Get full file path.
     *
     * @return <code>null</code> if operation was canceled, selected file path otherwise.
     */
    public final String getFullPath() {
        if (this.path == null) {
            return null;
        }
        return this.path + this.name;
    }

    /**
     * Get current directory path.
     *
     * @return current directory path
     */
    public final String getDirectory() {
       return this.path;
   }  
}
