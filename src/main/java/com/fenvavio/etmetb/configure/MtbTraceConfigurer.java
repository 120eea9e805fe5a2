/*
 * Sets up MTB instruction trace on the target. configureContinuous asks for the trace buffer
 * location in a dialog on the SWT UI thread, and only if the user confirms does it set the MTB
 * flags, program both the MTB and MTB DWT components and mark the project state continuous.
 * disableTrace clears the enable and trigger flags, reprograms and clears the continuous flag.
 * Nothing is saved to a memento.
 */
package com.fenvavio.etmetb.configure;

import com.fenvavio.etmetb.capture.IRam;
import com.fenvavio.etmetb.dialog.MtbCtsConfigDialog;
import com.fenvavio.etmetb.manager.EtbProjectDetails;
import com.fenvavio.utils.general.Reporter;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IMemento;

public class MtbTraceConfigurer extends TraceConfigurer {

    public MtbTraceConfigurer(EtbProjectDetails details, IRam memory) {
        super(details, memory);
    }

    public MtbTraceConfigurer(EtbProjectDetails details, IRam memory, IMemento memento) {
        super(details, memory, memento);
    }

    @Override
    public void save(IMemento memento) {
    }

    @Override
    public void program(IRam ram) throws Exception {
        // The MTB component is programmed before its DWT component; neither call uses the ram
        // argument.
        getFeatures().getMtbCoreSightComponent().program();
        getFeatures().getMtbDwtCoreSightComponent().program();
    }

    @Override
    public boolean configureContinuous() throws Exception {
        // The anonymous Runnable cannot assign a local boolean, so the dialog result comes back
        // through this holder.
        final AtomicBoolean success = new AtomicBoolean(false);

        // syncExec blocks until run returns on the UI thread, so success is settled before it is
        // read below.
        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
                MtbCtsConfigDialog dialog = null;
                try {
                    dialog = new MtbCtsConfigDialog(Reporter.getShell(), "Configure Instruction Trace",
                            "Enter the memory location for the trace buffer", MtbTraceConfigurer.this);
                }
                catch (Exception e) {
                    Reporter.log("com.fenvavio.etmetb", "Failed to create memory config dialog", e);
                    // Success stays false, so nothing is programmed and false is returned.
                    return;
                }

                int ret = dialog.open();
                success.set(ret == Window.OK);
            }
        });

        if (success.get()) {
            // Turns off auto halt, auto stop and both trigger inputs, and turns on trace, so
            // tracing is not tied to start or stop events.
            getFeatures().getMtbCoreSightComponent().setAutoHalt(false);
            getFeatures().getMtbCoreSightComponent().setAutoStop(false);
            getFeatures().getMtbCoreSightComponent().setEnabled(true);
            getFeatures().getMtbCoreSightComponent().setTStartEnabled(false);
            getFeatures().getMtbCoreSightComponent().setTStopEnabled(false);

            program(fMemory);

            fDetails.getState().setContinuous(true);
        }

        return success.get();
    }

    @Override
    public boolean disableTrace() throws Exception {
        getFeatures().getMtbCoreSightComponent().setEnabled(false);
        getFeatures().getMtbCoreSightComponent().setTStartEnabled(false);
        getFeatures().getMtbCoreSightComponent().setTStopEnabled(false);
        // If programming throws, the continuous flag keeps its old value.
        program(fMemory);
        fDetails.getState().setContinuous(false);
        return true;
    }
}
