package com.fenvavio.etmetb.configure;

import com.fenvavio.etmetb.capture.IRam;
import com.fenvavio.etmetb.constants.resources.ResBooleanFunction;
import com.fenvavio.etmetb.constants.resources.ResourceIdentifier;
import com.fenvavio.etmetb.manager.EtbProjectDetails;

import org.eclipse.ui.IMemento;

/**
 * Provide extra features for the layers which support both ETMs and ETBs
 */
public class EtmEtbTraceConfigurer
    extends TraceConfigurer
    {
    /**
     * Only the ETM configuration is saved and programmed by this class's overrides.
     */
    protected final ConfigureETM fConfigureETM;



    /**
     * Create and initialise for the ETM
     * @param details
     * @param memory
     * @throws Exception
     */
    public EtmEtbTraceConfigurer(EtbProjectDetails details, IRam memory) throws Exception
        {
        super(details, memory);

        fConfigureETM = new ConfigureETM(details.getFeatures(), memory);
        }

    /**
     * Load from memento
     * @param details
     * @param memory
     * @param memento
     * @throws Exception
     */
    public EtmEtbTraceConfigurer(EtbProjectDetails details, IRam memory, IMemento memento) throws Exception
        {
        // The superclass reads the memento first. ConfigureETM then reads its own part of the same
        // memento.
        super(details, memory, memento);


        fConfigureETM = new ConfigureETM(details.getFeatures(), memory, memento);
        }

    // ------------------------------------------------------------------
    // Configuration
    // ------------------------------------------------------------------

    @Override
    public void save(IMemento memento)
        {
        // super.save is not called, so only the ETM state is written.
        fConfigureETM.save(memento);
        }


    public ConfigureETM getConfigureETM()
        {
        return fConfigureETM;
        }

    /**
     * Program the ETM into the memory
     * @param memory
     * @throws Exception
     */
    @Override
    public void program(IRam memory) throws Exception
        {
        fConfigureETM.program(memory);
        }



    // ------------------------------------------------------------------
    // Ram Trace Buffer Capture Controls
    // ------------------------------------------------------------------

    /**
     * Begin capturing as a continuous FIFO based on ETM configuration
     *
     * @throws Exception
     */
    @Override
    public boolean configureContinuous() throws Exception
    	{
    	// initialise the ETM setup

    	ETMEvent enable = new ETMEvent(ResBooleanFunction.A, ResourceIdentifier.HARD_WIRED, null);
    	// Enable uses function A on the hard-wired resource. Trigger and timestamp use NOT_A on
    	// the same resource, so they take the opposite value.
    	fConfigureETM.setTraceEnable(enable);

    	ETMEvent trigger = new ETMEvent(ResBooleanFunction.NOT_A, ResourceIdentifier.HARD_WIRED, null);
    	fConfigureETM.setTrigger(trigger);

    	fConfigureETM.setTraceAllBranches(false);
    	fConfigureETM.setStall(false);
    	fConfigureETM.setDebugRequest(false);
    	fConfigureETM.setTimestamp(false);

    	ETMEvent ts = new ETMEvent(ResBooleanFunction.NOT_A, ResourceIdentifier.HARD_WIRED, null);
        fConfigureETM.setTimestampEvent(ts);

    	// The settings above are only held in fConfigureETM until this call writes them to the
    	// target. Continuous mode is flagged only after programming returns without error.
    	program(fMemory);


    	// enter recording mode

    	fDetails.getState().setContinuous(true);

    	return true;
    	}





    // ------------------------------------------------------------------
    // End Trace
    // ------------------------------------------------------------------

    @Override
    public boolean disableTrace() throws Exception
    	{
    	// initialise the ETM setup

    	ETMEvent enable = new ETMEvent(ResBooleanFunction.NOT_A, ResourceIdentifier.HARD_WIRED, null);
    	// Uses NOT_A, the opposite of the enable set in configureContinuous. Branch, stall, debug
    	// request and timestamp flags keep whatever was last set.
    	fConfigureETM.setTraceEnable(enable);

    	ETMEvent trigger = new ETMEvent(ResBooleanFunction.NOT_A, ResourceIdentifier.HARD_WIRED, null);
    	fConfigureETM.setTrigger(trigger);

        ETMEvent ts = new ETMEvent(ResBooleanFunction.NOT_A, ResourceIdentifier.HARD_WIRED, null);
        fConfigureETM.setTimestampEvent(ts);


    	// If programming throws, the continuous flag stays set.
    	program(fMemory);


    	// exit recording mode

    	fDetails.getState().setContinuous(false);


    	return true;
    	}
    }
