/*
 * Alternates opening and closing a main panel of one type, once per second, while enabled.
 * setEnabled(true) arms a one-second Display timer, and each run re-arms it before doing its work,
 * so the cycle continues until the panels are disabled or the shell disappears.
 */
package com.obrivik.ui.swt;

import com.obrivik.ui.swt.mainpanels.MainPanelFactory;
import com.obrivik.ui.swt.mainpanels.PanelView;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Repeatedly opens and closes a main panel of a given type.
 * This is only used for testing reasons.
 */
public class StressTestPanels implements Runnable {

    private final Display fDisplay;
    private final MainWindow fWindow;
    private final MainPanelFactory.PanelID fPanelID;

    private boolean fEnabled = false;

    StressTestPanels(Display display, MainWindow window, MainPanelFactory.PanelID panelID) {
        fDisplay = display;
        fWindow = window;
        fPanelID = panelID;
    }

    @Override
    public void run() {
        // Rescheduling comes first, so a run already pending when the panels are disabled still
        // performs one last step but schedules no more.
        scheduleIfEnabeld();
        stressPanels();
    }

    public void setEnabled(boolean newEnabled) {
        if (fEnabled != newEnabled) {
            fEnabled = newEnabled;
            scheduleIfEnabeld();
        }
    }

    private void scheduleIfEnabeld() {
        if (fEnabled) {
            fDisplay.timerExec(1000, this);
        }
    }

    private void stressPanels() {
        Shell shell = fWindow.getShell();
        if (shell == null || shell.isDisposed()) {
            setEnabled(false);
            return;
        }

        int panelViewCount = fWindow.getPanelViewCount();

        // The first panel view of the wanted type is closed, followed by a garbage collection and
        // a free-memory print; if none exists, one is opened, so successive runs alternate between
        // open and close.
        for (int i = 0; i < panelViewCount; i++) {
            PanelView panelView = fWindow.getPanelView(i);
            if (panelView.getMainPanel().getPanelID() == fPanelID) {
                panelView.close();

                System.gc(); //Run the GC
                System.out.println("Memory: "+Runtime.getRuntime().freeMemory() + "Bytes");

                return;
            }
        }
        fWindow.openMainPanel(fPanelID, 2, null, false, true, false);
    }

}
