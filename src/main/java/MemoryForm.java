/*
 * Shows two gauges while a background task runs: one for the task's progress and one for the share
 * of heap in use. The form is a Runnable whose run polls the task and the runtime once a second
 * until cancelTask marks progress complete. Back, the only command added, cancels the task and
 * returns to the previous screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public final class MemoryForm extends Form
        implements Runnable, CommandListener {
    private Gauge progressGauge;
    private Gauge memoryGauge;

    private Task task;
    private Displayable previous;
    private EditModel controller;

    private int totalMemory;
    private Runtime runtime;

    /**
     * Volatile because cancelTask writes it on the UI thread while run reads it on the polling
     * thread.
     */
    private volatile int progress;

    public MemoryForm(String title, Task t,
                      Displayable returnTo, EditModel parent) {
        super("MidEdit");

        task = t;
        progress = 0;
        previous = returnTo;
        controller = parent;

        // get default runtime
        runtime = Runtime.getRuntime();
        totalMemory = (int) runtime.totalMemory();

        // create progress bar
        progressGauge = new Gauge(title, false, 100, 0);

        // create memory bar
        memoryGauge = new Gauge("Memory", false, 100,
                ((totalMemory - (int) runtime.freeMemory()) * 100) / totalMemory);

        append(progressGauge);
        append(memoryGauge);

        addCommand(OptionsScreen.backCommand);
        setCommandListener(this);
    }

    /**
     * Intended to run on its own thread; the loop ends only after cancelTask sets progress to 100,
     * or when an exception such as an interrupt during sleep ends the thread.
     */
    public final void run() {
        try {
            // allow time for progress
            Thread.sleep(1000);

            // poll task progress while active
            while (progress < 100) {
                // update progress bar
                int p = task.getProgress();
                // Task progress is shown directly, on a gauge whose maximum is 100.
                progressGauge.setValue(p);

                // update memory bar
                memoryGauge.setValue(((totalMemory - (int) runtime.freeMemory()) * 100) / totalMemory);

                // allow time for progress
                Thread.sleep(1000);
            }
        } catch (Exception ex) {
            // end thread
        }
    }

    /**
     * Every command cancels the task before leaving the form.
     */
    public final void commandAction(Command cmd, Displayable disp) {
        // cancel operation
        cancelTask();

        // return to host
        controller.display.setCurrent(previous);
    }

    public final void cancelTask() {
        task.cancel();
        progress = 100;
    }
}
