/*
 * Builds the options Form from settings kept in the record store "MIDSET1": record 1 holds the
 * settings bytes and record 2 the temp directory. The constructor loads the store first, then
 * creates the LangConfig objects for the chosen locales before it reads any caption from Messages.
 * Save copies the widget values back into settings and rewrites the store; both Save and Back
 * return to the menu.
 */
import java.io.IOException;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

final class OptionsScreen implements CommandListener {
	static LangConfig langConfig, instrConfig;
	/**
	 * Defaults used when no store exists. Byte 0 is note height and byte 1 note length (gauges
	 * from 0 to 10), bytes 2 and 3 are language indexes into langNames, and bytes 4 and 5 are the
	 * two option flags (1 means on).
	 */
	public static byte[] settings = {5, 6, 2, 2, 0, 0, 0, 0};
	public static String tempDir = "e:/other/";
	/**
	 * The third entry is the device locale, so choice index 2 means "use the phone's own
	 * language"; a device that tells none gets "en_GB". Its first two letters also pick the flag
	 * image.
	 */
	private static String[] langNames = {"en_GB", "ru_RU", System.getProperty("microedition.locale") == null ? "en_GB" : System.getProperty("microedition.locale")};	
	private Image[] flagImages = {
			loadImage("/img/en_GB.png"),
			loadImage("/img/ru_RU.png"),
			loadImage("/img/"+langNames[2].substring(0,2)+".png")
	};
	private Image[] iconImages = {loadImage("/img/keyPad.png"), loadImage("/img/iconsMenu.png")};
	
	private ChoiceGroup languageChoice = new ChoiceGroup("Language", ChoiceGroup.EXCLUSIVE, langNames, flagImages);
	private ChoiceGroup instrumentChoice = new ChoiceGroup("Instruments Language", ChoiceGroup.EXCLUSIVE, langNames, flagImages);
	private ChoiceGroup optionChoice;
	private TextField tempDirField;
	private Gauge noteHeightGauge, noteLengthGauge;
	static Command backCommand, saveCommand;
	Form form;
	private MixerMain mixer;
	
	public final void commandAction(Command command, Displayable d) {
		if (command == OptionsScreen.saveCommand) {
			settings[0] = (byte)noteHeightGauge.getValue();
			settings[1] = (byte)noteLengthGauge.getValue();
			settings[2] = (byte)languageChoice.getSelectedIndex();
			settings[3] = (byte)instrumentChoice.getSelectedIndex();
			settings[4] = (byte)(optionChoice.isSelected(0) ? 1 : 0);
			settings[5] = (byte)(optionChoice.isSelected(1) ? 1 : 0);
			tempDir = tempDirField.getString();

			// The whole store is rewritten, so the settings become record 1 and the directory
			// record 2, which is what loadSettings reads.
			saveRecords(new byte[][] {settings, tempDir.getBytes()});			
		}
		this.mixer.showMenu(null);
	}
	
	OptionsScreen(MixerMain mixer) {
		this.mixer = mixer;
		loadSettings();
		
		// The LangConfig takes the first two letters of the chosen locale; for example, "ru_RU"
		// gives "ru".
		langConfig = new LangConfig(langNames[settings[2]].substring(0,2), "lang", 103);
		instrConfig = new LangConfig(langNames[settings[3]].substring(0,2), "instr", 206);
		String[] options = {Messages.getString(100), Messages.getString(101)};
		optionChoice = new ChoiceGroup(Messages.getString(99), ChoiceGroup.MULTIPLE, options, iconImages);
		tempDirField = new TextField("Temp Dir", tempDir, 30, TextField.URL);
		noteHeightGauge = new Gauge("Note Height", true, 10, settings[0]);
		noteLengthGauge = new Gauge("Note Length", true, 10, settings[1]);

		Item[] items = {languageChoice, instrumentChoice, optionChoice, noteHeightGauge, noteLengthGauge, tempDirField};
		form = new Form("Options", items);

		if (langConfig.valid == 0) {
			String text = "File "+langConfig.filePath+" not found. To localizate programm translate 'en.lang' and 'en.instr' in UTF-8 encoding in the package and rename them into "+langConfig.filePath+" and "+instrConfig.filePath+"\n Also you\n can put your country's image '"+langConfig.name+".png' in the package /img/";;
			form.append(text);
		}

		// Multiplying by valid selects index 0 (en_GB) when the language file was not found.
		languageChoice.setSelectedIndex(settings[2] * langConfig.valid, true);
		instrumentChoice.setSelectedIndex(settings[3] * instrConfig.valid, true);

		optionChoice.setSelectedIndex(0, (settings[4] == 1));
		optionChoice.setSelectedIndex(1, (settings[5] == 1));

		OptionsScreen.backCommand = new Command(Messages.getString(10), Command.BACK, 10);
		OptionsScreen.saveCommand = new Command(Messages.getString(11), Command.CANCEL, 11);
		form.addCommand(OptionsScreen.backCommand);
		form.addCommand(OptionsScreen.saveCommand);
		form.setCommandListener(this);
	}

	private static Image loadImage(String p) {
		Image i = null;
		try {
			i = Image.createImage(p);
		} catch (IOException e) {}		
		return i;
	}

	private static void saveRecords(byte b[][]) {
		try {
			try {
				// The store is deleted and created again so that record IDs start at 1. On the
				// first save there is no store yet, and that case is ignored.
				RecordStore.deleteRecordStore("MIDSET1");
			} catch (RecordStoreNotFoundException ef) {}
			RecordStore r = RecordStore.openRecordStore("MIDSET1", true);
			try {
				for(int i = 0; i<b.length; i++)
					r.addRecord(b[i], 0, b[i].length);
			} finally {
				// The store is closed even if adding a record fails.
				r.closeRecordStore();
			}
		} catch (RecordStoreException ee) {}
	}

	private static boolean loadSettings() {
		RecordStore r = null;
		try {
			try {
				// Without the create flag, a missing store throws RecordStoreNotFoundException,
				// which ends in the catch below and returns false.
				r = RecordStore.openRecordStore("MIDSET1", false);
			} catch (NullPointerException ne) {}
			if (r == null) return false;
			try {
				// The settings array is replaced by the stored bytes, so its length is whatever
				// was saved.
				OptionsScreen.settings = r.getRecord(1);
				// An empty record reads as null.
				OptionsScreen.tempDir = r.getRecordSize(2) == 0 ? "" : new String(r.getRecord(2)); 
			} catch(IllegalArgumentException x) {
			} finally {r.closeRecordStore();}
		} catch (RecordStoreException re) {return false;}
		return true;
	}
}
