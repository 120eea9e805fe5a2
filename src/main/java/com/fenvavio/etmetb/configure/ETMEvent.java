package com.fenvavio.etmetb.configure;

import com.fenvavio.etmetb.constants.resources.ResBooleanFunction;
import com.fenvavio.etmetb.constants.resources.ResourceIdentifier;
import com.fenvavio.etmetb.registers.Register;
import com.fenvavio.etmetb.registers.etm.ETMTEEVR;

import java.io.IOException;

import org.eclipse.ui.IMemento;

/**
 * Represents an event on the ETM. Holds and initial setting such as resA and Resource B, function
 * and then can represent the an event based on these values
 *
 *
 */
public class ETMEvent
    {
    private ResBooleanFunction    func;
    private ResourceIdentifier    resourceA;
    private ResourceIdentifier    resourceB;

    private static final String   TAG_TYPE  = "EtmEvent";
    private static final String   TAG_VALUE = "Value";

    /**
     * Create an event
     *
     * @param func
     *            The function to combiner A and B
     * @param resA
     *            Resource A
     * @param resB
     *            Resource B
     */
    public ETMEvent(ResBooleanFunction func, ResourceIdentifier resA, ResourceIdentifier resB)
        {
        super();

        this.func = func;
        this.resourceA = resA;
        this.resourceB = resB;
        }


    /**
     * Extract the event (function, resource A and resource B) from the
     * encoded register value
     *
     * @param val
     */
    public ETMEvent(int val)
        {
        super();

        // Splits the packed value into its FUNCTION and resource fields without any memory access.
        Register<ETMTEEVR> event = new Register<ETMTEEVR>(val, ETMTEEVR.class);

        this.func = ResBooleanFunction.match(event.get(ETMTEEVR.FUNCTION));

        // An unknown function code is rejected here. The resource fields are decoded without a
        // matching check.
        if(this.func == null)
        	{
        	throw new IllegalStateException("Unrecognised binary function in event");
        	}

        this.resourceA = ResourceIdentifier.decodeResource(event.get(ETMTEEVR.RESOURCE_A));
        this.resourceB = ResourceIdentifier.decodeResource(event.get(ETMTEEVR.RESOURCE_B));
        }


    /**
     * Return the event for the ETM from the etm trace enable
     * @return The encoded event
     */
    public int getEvent()
        {
        // The same encoding the int constructor decodes, so save and load round-trip through this
        // value.
        return func.event(resourceA, resourceB);
        }


    /**
     * Get the function from the event
     * @return The function
     */
    public ResBooleanFunction getFunction()
        {
        return func;
        }


    /**
     * Get resource A
     * @return Resource A
     */
    public ResourceIdentifier getResA()
        {
        return resourceA;
        }

    /**
     * Get Resource B
     * @return
     */
    public ResourceIdentifier getResB()
        {
        return resourceB;
        }


    /**
     * Save the current event to the memento
     * @param memento The memento to save to.
     */
    public void save(IMemento memento)
        {
        IMemento mem = memento.createChild(TAG_TYPE);

        // Only the encoded value is stored. load rebuilds the function and both resources from it.
        mem.putInteger(TAG_VALUE, getEvent());
        }


    public static ETMEvent load(IMemento memento) throws IOException
        {
        IMemento[] mems = memento.getChildren(TAG_TYPE);

        // More than one event is caught only with assertions enabled. Otherwise the first one is
        // used.
        assert(mems.length < 2) : "Can only have one ETMEvent per memento in ETMEvent#load()";

        if (mems.length == 0)
            {
            throw new IOException("Unable to find ETMEvent in memento");
            }

        Integer val = mems[0].getInteger(TAG_VALUE);

        if (val == null)
            {
            throw new IOException("Incomplete ETMEvent in memento");
            }



        return new ETMEvent(val);
        }

    }
