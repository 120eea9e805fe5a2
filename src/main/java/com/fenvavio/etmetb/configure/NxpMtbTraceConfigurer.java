/*
 * Same continuous-trace flow as the other MTB configurer, but program writes only the MTB
 * component and never the DWT one. A confirmed dialog sets the MTB flags, programs them and marks
 * the state continuous. disableTrace turns the trigger flags and trace off, reprograms and clears
 * the flag. save keeps nothing.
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

public class NxpMtbTraceConfigurer extends TraceConfigurer {

    public NxpMtbTraceConfigurer( EtbProjectDetails details, IRam memory ) {
        super( details, memory );
    }

    public NxpMtbTraceConfigurer( EtbProjectDetails details, IRam memory, IMemento memento ) {
        super( details, memory, memento );
    }

    @Override
    public void save(IMemento memento) {
    }

    @Override
    public void program( IRam memory ) throws Exception {
        // The memory argument is ignored because the component writes itself to the target.
        getFeatures().getMtbCoreSightComponent().program();
    }

    @Override
    public boolean configureContinuous() throws Exception {
        // Holder for the dialog result, because the anonymous Runnable cannot assign a local
        // variable.
        final AtomicBoolean success = new AtomicBoolean( false );

        // syncExec waits for the dialog to close on the UI thread, so the result is final when
        // read below.
        Display.getDefault().syncExec( new Runnable() {
            @Override
            public void run() {
                MtbCtsConfigDialog dialog = null;
                try {
                    dialog = new MtbCtsConfigDialog( Reporter.getShell(), "Configure Instruction Trace", "Enter the memory location for the trace buffer", NxpMtbTraceConfigurer.this );
                } catch( Exception e ) {
                    Reporter.log( "com.fenvavio.etmetb", "Failed to create memory config dialog", e );
                    // When the dialog cannot be built, success stays false and the target is left
                    // unchanged.
                    return;
                }

                int ret = dialog.open();
                success.set( ret == Window.OK );
            }
        } );

        // Cancelling the dialog also lands here with false, so no flags change.
        if( success.get() ) {
        	// disable auto halt
            getFeatures().getMtbCoreSightComponent().setAutoHalt(false);
            // disable auto stop
            getFeatures().getMtbCoreSightComponent().setAutoStop(false);
            // enable tracing
            getFeatures().getMtbCoreSightComponent().setEnabled( true );
            // disable tstart
            getFeatures().getMtbCoreSightComponent().setTStartEnabled( false );
            // disable tstop
            getFeatures().getMtbCoreSightComponent().setTStopEnabled( false );
            
            // program this configuration to the target
            program( fMemory );
            // indicate to the plugin that it is in continuous trace mode.
            fDetails.getState().setContinuous( true );
        }

        return success.get();
    }

    @Override
    public boolean disableTrace() throws Exception {
    	// disable tstart
        getFeatures().getMtbCoreSightComponent().setTStartEnabled( false );
        // disable tstop
        getFeatures().getMtbCoreSightComponent().setTStopEnabled( false );
        // disable tracing
        getFeatures().getMtbCoreSightComponent().setEnabled( false );
        // program this configuration to the target
        program( fMemory );
        // indicate to the plugin that it is not in continuous trace mode.
        fDetails.getState().setContinuous( false );
        // Always true when programming does not throw; an exception leaves the continuous flag
        // unchanged.
        return true;
    }
}
