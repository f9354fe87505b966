/*
 * Serves as the MIDlet entry point. startApp shows a splash form, creates the edit model and
 * options screen, and builds the main menu as an icon Form, or else as a List with or without
 * images. After two seconds it switches to that menu. Selections from IconItem listeners or List
 * commands reach actionPerformed as an action number 0–8, or 10 to return to the menu. The static
 * display, iconsMenu, compositionForm and resumable fields are shared with other screens.
 * resumable, set by leaveSong, gates the Resume, Save and Save as actions.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class MixerMain extends MIDlet  implements CommandListener, ActionListener {

	static MIDlet midlet;
	static Display display;
	
	private Item[] iconItems;
    private Item toggleItem;
 	/**
 	 * One image per menu action, with the array index equal to the action number. A missing file
 	 * yields a 1x1 image via createImage.
 	 */
 	private Image[] iconImages = {
		MixerMain.createImage("main/"+0),
		MixerMain.createImage("main/"+1),
		MixerMain.createImage("main/"+2),
		MixerMain.createImage("main/"+3),
		MixerMain.createImage("main/"+4),
		MixerMain.createImage("main/"+5),
		MixerMain.createImage("main/"+6),
		MixerMain.createImage("main/"+7),
		MixerMain.createImage("main/"+8),
	};
    
    private TextBox textBox;
    private String fileName;

	private EditModel model;
	private OptionsScreen options;	

	public static MixerForm compositionForm;
	public static Form aboutForm;
	public static Form helloForm;
	public static Screen iconsMenu;
	public static int resumable=0;
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	public void startApp() {
		midlet = this;
		display = Display.getDisplay(this);

		Item[] items = {
			new IconItem("Pelican&Lanternfox", "MidEdit", 0x01010100)
		};
		helloForm = new Form(null, items);
		display.setCurrent(helloForm);
		
		model=new EditModel();
		options=new OptionsScreen(this);

		// createIconsMenu throws when icons are turned off. The code then tries a List with
		// images, and any Throwable from that leads to a plain text List.
		try {
			iconsMenu = createIconsMenu(this);
		}
		catch (RuntimeException e1) {	//icons disabled or not supported
				try	{
					iconsMenu = createListMenu(true);
					}
			catch (Throwable e2) {	//list without icons
				iconsMenu = createListMenu(false);
					}
		}
		try { 
			// The splash form stays up for about two seconds, and the startApp thread is blocked
			// for that time.
			Thread.sleep(2000);}
		catch (InterruptedException e) {
         }
		display.setCurrent(iconsMenu);
	}


    /**
     * Create image from /img/&lt;name&gt;.png, or an empty image if it can't be loaded
     */
    static public Image createImage(String name) {

        try {
        	return Image.createImage("/img/" + name+".png");
        } catch (IOException e) {

            // The fallback is a blank 1x1 mutable image, so callers never receive null.
            return Image.createImage(1,1);
        }
    }       

    /**
     * Create menu as a List of actions, optionally with icons
     */    
    public List createListMenu(boolean useIcons){
        // There are nine labels in action order, so a List selection index can be passed straight
        // to actionPerformed.
        String[] texts = {
    			Messages.getString(0),
                Messages.getString(1),
                Messages.getString(2),
                Messages.getString(3),

                Messages.getString(4),
                Messages.getString(5),
                Messages.getString(6),
                Messages.getString(7),
                Messages.getString(8),//"Exit MIDlet"
        };
        List listMenu = new List("MIDEdit", List.IMPLICIT, texts, useIcons ? iconImages : null);
        listMenu.setCommandListener(this);
        return listMenu;
    }
 
    /**
     * Create menu with actions (using IconItem)
     */
    public Form createIconsMenu(ActionListener al) {

        // A zero in settings[5] makes this throw, which sends startApp to the List fallback.
        if(OptionsScreen.settings[5]==0) throw new RuntimeException();
        final int iconsCnt = 9;
        iconItems = new IconItem[iconsCnt];

		// icon size, reduced until every label fits into the form width
        int iconWidth = 3;
        
		int i;
        // Checks labels 0 through 9, which includes the toggle label 9, and keeps shrinking the
        // width. Each step computes min(iconWidth, (formWidth - iconWidth*3) / labelWidth). With
        // formWidth 240, a 50-pixel label gives (240-9)/50 = 4, so the width stays 3. A 100-pixel
        // label gives 2.
        for (i = 0; i < iconsCnt+1; i++) {
        	iconWidth = Math.min(iconWidth, (IconItem.formWidth - iconWidth * 3) 
        			/ IconItem.font.stringWidth(Messages.getString(i)));
        }
        // Widths 0 and 1 are raised to 2. indent is 3 only at full width 3 and 4 otherwise.
        if(iconWidth==0 || iconWidth==1) iconWidth=2;
        int indent = (iconWidth==3) ? 3 : 4;
          
        for (i = 0; i < iconsCnt; i++) {
            // Packs the three values into one int as (indent<<16)|(iconWidth<<8)|i. For example,
            // indent 3, width 3 and i 2 give 0x030302.
            iconItems[i] = new IconItem(Messages.getString(i), "main/" + i ,
            	(indent << 16) | (iconWidth<<8) | i );
            
            // The command priority equals the action number, so commandAction can recover the
            // action from getPriority.
            iconItems[i].setDefaultCommand(new Command(Messages.getString(i), Command.SCREEN, i));
            ((IconItem)iconItems[i]).setListener(al);
            iconItems[i].setLayout(Item.LAYOUT_2);
        }

		        // toggleItem is not put in the form. It replaces slot 6 when record mode is turned
		        // on, using label 9 with image 6, and its priority 6 still triggers the toggle
		        // action.
		        toggleItem = new IconItem(Messages.getString(9), 
	    		"main/" + 6, 	(indent << 16) | (iconWidth<<8) | 6 );
		        toggleItem.setDefaultCommand(new Command(Messages.getString(9),       Command.SCREEN, 6));
		        ((IconItem)toggleItem).setListener(al);

        return new Form(null, iconItems);
    }



    /**
     * Create StringItem and set default font for it
     */
    public static Item createStringItem(String text, int appearanceMode) {
        StringItem item = new StringItem(null, text, appearanceMode);
        item.setFont(smallFont);
        return item;
    }

	/**
	 * React on action in List menu
	 */
	public void commandAction(Command c, Displayable d) {
		// For a List menu, the selected index is the action. When the menu is a Form, the cast
		// fails and the code falls through to the priority.
		if (d == iconsMenu){
			try{

                actionPerformed(((List)iconsMenu).getSelectedIndex());
                return;
        } catch (ClassCastException e) {} // Not list
    }
			
			// Commands from other screens, such as the About form's back command, are dispatched
			// by their priority.
			actionPerformed(c.getPriority());
		}

    /**
     * React on selection of menu action
     */
    public void actionPerformed(int action) {
		switch (action) {
			// Any previous composition is released before a new MixerForm is built in record mode
			// and started on its own thread.
			case 0:										//New mix
				Alert alert;
            	EditModel.reset();
                try {
                    	if(compositionForm!=null) compositionForm.releaseSong();
                        compositionForm = null;
                        System.gc();                            // request garbage collection
                        fileName = "newmix";
                    	EditModel.recordMode = true; 			//set record mode
                  compositionForm = new MixerForm (this); // create new composition form
                    if(compositionForm!=null) {
                    	
                            (new Thread( compositionForm )).start();
                    } else throw new Exception("compositionForm == null");	                        
                } catch (Exception e) {
                	alert = new Alert(Messages.getString(12), e.getMessage(), null, null);    //Error 
                    display.setCurrent(alert);
                }
				break;

            case 1:                                      // Resume
                // resumable stays 0 until leaveSong runs, so Resume, Save and Save as do nothing
                // before a composition has been opened and left.
                if(resumable==0) break;
            	EditModel.recordMode=true;
                display.setCurrent(compositionForm);
                break;
			case 2:										//About
				Item[] items = {
					createStringItem("Midedit - mobile midi editor\n"+
				"Author - Pelican\n", StringItem.PLAIN),
				createStringItem("http://pelican.example\n", StringItem.BUTTON),
				createStringItem("Mods - Lanternfox\n", StringItem.PLAIN),
				createStringItem("http://lanternfox.example", StringItem.BUTTON),
				new TextField("Forum seclub.org", "http://seclub.org/forum/index.php?tid=6551",60,TextField.ANY),
				createStringItem("Thanks to:", StringItem.BUTTON),
       			createStringItem("Ironkite - adapted for Nokia\n"
       			+"Maplewren - adapted for Sony Erricson\n"
					+"Stormfern\n"
				+"Quietowl - ideas, beta-testing\n"
				+"Graytide - graphics", StringItem.PLAIN)
				};
				aboutForm = new Form("About", items);
				aboutForm.addCommand(OptionsScreen.backCommand);
				aboutForm.setCommandListener(this);
				display.setCurrent(aboutForm);
				break;

				case 3: 										//Open
					openFile();										
					break;
				case 4: 										//Save
	                // A song that has never been saved goes through the Save as chooser. Otherwise
	                // it is written under its current title, after prepareFileAccess has run.
	                if(resumable==0) break;
					if(MixerForm.isNewSong())
						saveAsFile();
                    else {
                        fileName = this.compositionForm.getSongTitle();
						try {
							model.prepareFileAccess();
                            this.compositionForm.save(fileName);
                            this.compositionForm.setTitle(fileName);
                        } catch (Exception e) {
                            alert = new Alert(Messages.getString(12), e.getMessage(), null, null);    //Error
                            display.setCurrent(alert);
                        }
                    }
					break;
				case 5:										//Save as
	                if(resumable==0) break;
					saveAsFile();
					break;	
				case 6:										//Toggle play/record
			                	// Flips record mode and swaps slot 6. The icon menu shows
			                	// toggleItem in record mode and iconItems[6] otherwise. The List
			                	// menu changes its text to label 9 or label 6. An
			                	// IllegalStateException from set is ignored.
			                	EditModel.recordMode=!EditModel.recordMode;

			        try
		                {((Form) iconsMenu).set(6,  EditModel.recordMode ? toggleItem : iconItems[6] );}
			        catch (ClassCastException e) { ((List) iconsMenu).set(6,  Messages.getString(  (EditModel.recordMode==false) ? 6 : 9), iconImages[6]);}
			        catch(IllegalStateException e){}
					break;

				case 7:										//Settings
					display.setCurrent(options.form);
					break;
					
				case 8:										//Exit
					midlet.notifyDestroyed();
					break;
				// Action 10 has no menu entry here. It only redisplays the main menu.
				case 10:
					showMenu(null);
					break;
			}

		}
		
	public EditModel getModel() {
		return model;
	}
	/**
	 * With an alert, the menu becomes the screen shown after the alert is dismissed.
	 */
	public void showMenu(Alert alert) {
		if(alert!=null) display.setCurrent(alert,iconsMenu);
		else display.setCurrent(iconsMenu);  
	}
	public Displayable getMenu() {
			return iconsMenu;
	}

	/**
	 * The chooser starts at "/" in save mode, and its constructor already puts it on the display.
	 * The listener is given the chooser so it can read the chosen path later.
	 */
	public void saveAsFile() {
			model.prepareFileAccess();
			FileChooser	ch = new FileChooser(iconsMenu, "/", true, EditModel.getStorage());
               ch.setListener(new SaveNameAction(this, ch));
	}

	public void openFile() {
		model.prepareFileAccess();
		FileChooser ch = new FileChooser(iconsMenu, "/", false, EditModel.getStorage());
		ch.setListener(new CompositionLoadAction(this, ch));
	}

	/**
	 * Called when leaving a composition. It enables Resume and Save, leaves record mode, restores
	 * the non-record item in slot 6 and shows the menu.
	 */
	public void leaveSong() {
		resumable=1;
		EditModel.recordMode=false;
		try {
			try
	        {((Form) iconsMenu).set(6,  iconItems[6] );}
	        catch (ClassCastException e) { ((List) iconsMenu).set(6,  Messages.getString( 6), iconImages[6]);}
		}
        catch(IllegalStateException e){}
		showMenu(null);
	}
	
		/**
		 * These static accessors let other classes read and replace this MIDlet's private file
		 * name and text box.
		 */
		static String setFileName(MixerMain m, String n) {
			m.fileName=n;
			return n;
			}
		static String getFileName(MixerMain m) {
			return m.fileName;
			}
			
			static TextBox setTextBox(MixerMain m, TextBox n) {
				m.textBox=n;
				return n;
				}
				static TextBox getTextBox(MixerMain m) {
					return m.textBox;
					}
}
