import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;

/**
 * Starts MixerMain once per test JVM in MicroEmulator's headless host, as the start command does
 * in the window: FileConnection on, the phone's card e: under the host's filesystem folder, and
 * the ALSA null device so that the sequencer plays without a sound card.
 */
public abstract class MidletTest {
    static MixerMain app;
    static File root;

    @BeforeClass
    public static void startMidlet() throws Exception {
        if (app != null) return;
        File home = new File(System.getProperty("user.home"));
        root = new File(home, ".microemulator/filesystem");
        new File(root, "e:").mkdirs();
        new File(root, "e").mkdirs();
        FileOutputStream alsa = new FileOutputStream(new File(home, ".asoundrc"));
        alsa.write("pcm.!default {\n type null\n}\nctl.!default {\n type hw\n card 0\n}\n".getBytes());
        alsa.close();
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--impl",
                "org.microemu.cldc.file.FileSystem", "MixerMain"});
        app = (MixerMain) MixerMain.midlet;
    }

    static Displayable current() {
        return MixerMain.display.getCurrent();
    }

    /** Waits up to ten seconds for a screen of exactly that class to be current. */
    static <T> T waitFor(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 200 && (current() == null || current().getClass() != type); i++) Thread.sleep(50);
        if (current() == null || current().getClass() != type) throw new AssertionError("expected " + type.getName() + ", got " + current());
        return type.cast(current());
    }

    /** Waits up to ten seconds for the screen to be current. */
    static void waitFor(Object screen) throws InterruptedException {
        for (int i = 0; i < 200 && current() != screen; i++) Thread.sleep(50);
        assertSame(screen, current());
    }

    /** Presses the command on the screen, as its listener gets it. */
    static void press(Displayable screen, Command command) throws Exception {
        java.lang.reflect.Field f = Displayable.class.getDeclaredField("listener");
        f.setAccessible(true);
        ((CommandListener) f.get(screen)).commandAction(command, screen);
    }

    /** The command with the label on the screen. */
    static Command command(Displayable screen, String label) throws Exception {
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        java.util.Vector commands = (java.util.Vector) m.invoke(screen);
        for (int i = 0; i < commands.size(); i++)
            if (((Command) commands.elementAt(i)).getLabel().equals(label)) return (Command) commands.elementAt(i);
        throw new AssertionError("no command " + label + " on " + screen);
    }

    /** Runs the code on the MIDlet's event thread, as the host runs key presses and paints. */
    static void ui(final Runnable code) throws Exception {
        final Throwable[] failure = new Throwable[1];
        final boolean[] done = new boolean[1];
        MixerMain.display.callSerially(new Runnable() {
            public void run() {
                try {
                    code.run();
                } catch (Throwable t) {
                    failure[0] = t;
                }
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            while (!done[0]) done.wait(10000);
        }
        if (failure[0] instanceof Exception) throw (Exception) failure[0];
        if (failure[0] != null) throw (Error) failure[0];
    }

    /** Selects a row of a List and presses its select command. */
    static void choose(List list, int index) throws Exception {
        list.setSelectedIndex(index, true);
        press(list, List.SELECT_COMMAND);
    }
}
