/*
 * Base for per-target trace configurers, holding the project details, the Features taken from them
 * once in the constructor, target memory and an optional memento. Subclasses supply save, program,
 * configureContinuous and disableTrace.
 */
package com.fenvavio.etmetb.configure;

import com.fenvavio.etmetb.capture.IRam;
import com.fenvavio.etmetb.manager.EtbProjectDetails;

import org.eclipse.ui.IMemento;

public abstract class TraceConfigurer {

    protected Features  fFeatures;
    protected IRam      fMemory;
    protected IMemento  fMemento;
    /**
     * Package-private, so subclasses in this package reach it directly to set the continuous
     * state.
     */
    EtbProjectDetails   fDetails;

    public TraceConfigurer( EtbProjectDetails details, IRam memory ) {
        fDetails = details;
        fFeatures = details.getFeatures();
        fMemory = memory;
    }

    /**
     * With the two-argument constructor fMemento stays null.
     */
    public TraceConfigurer( EtbProjectDetails details, IRam memory, IMemento memento ) {
        fDetails = details;
        fFeatures = details.getFeatures();
        fMemory = memory;
        fMemento = memento;
    }

    public abstract void save(IMemento node);

    public Features getFeatures() {
        return fFeatures;
    }

    public IRam getMemory() {
        return fMemory;
    }

    public EtbProjectDetails getDetails() {
        return fDetails;
    }

    public abstract void program( IRam memory ) throws Exception;

    public abstract boolean configureContinuous() throws Exception;

    public abstract boolean disableTrace() throws Exception;
}
