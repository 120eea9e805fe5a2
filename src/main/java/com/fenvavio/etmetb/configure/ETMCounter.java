package com.fenvavio.etmetb.configure;

import com.fenvavio.etmetb.capture.IRam;
import com.fenvavio.etmetb.constants.CounterRegisters;

import java.io.IOException;

import org.eclipse.ui.IMemento;

/**
 * A streamlined approach to ETM counters, only supporting the reduced counters.
 */
public class ETMCounter
    {
        /**
         * Always within 0 to 65535, as enforced by setReloadValue.
         */
        private int               reloadValue;
        private CounterRegisters  counterID;
        private boolean           reducedCounter;

        public static final String TAG_COUNTER    = "EtmCounter";  //$NON-NLS-1$
        private static final String TAG_RELOAD    = "reload";      //$NON-NLS-1$
        private static final String TAG_ID        = "id";          //$NON-NLS-1$
        private static final String TAG_IS_REDUCED = "reduced";    //$NON-NLS-1$


        /**
         * Create the counter
         * @param reloadValue        The value to be loaded
         * @param counterID            The counter ID
         * @param reducedCounter    Whether the counter is a reduced counter
         */
        public ETMCounter(int reloadValue, CounterRegisters counterID, boolean reducedCounter)
            {
            super();
            init(reloadValue, counterID, reducedCounter);
            }

        /**
         * Load the counter from a memento
         * @param memento The memento with the info to load
         */
        public ETMCounter(IMemento memento) throws IOException
            {
            super();

            // The tag is checked only with assertions enabled.
            assert(memento.getType().equals(TAG_COUNTER)) :
            "ETMCounter - wrong Memento : Must be a single memento created by this classes save function.";


            Boolean reduced = memento.getBoolean(TAG_IS_REDUCED);

            String counterID = memento.getString(TAG_ID);

            Integer reload = memento.getInteger(TAG_RELOAD);

            // Any missing attribute fails the whole load before the values are range-checked.
            if ((reduced == null) || (counterID == null) || (reload == null))
                {
                throw new IOException("Unable to find all the elements to load ETMCounter");
                }

            // The saved text is matched against the enum constant names; a name that matches none
            // leaves counter null.
            CounterRegisters counter = null;
            try
                {
                counter = Enum.valueOf(CounterRegisters.class, counterID);
                }
            catch (IllegalArgumentException e)
                {
                }

            if (counter == null)
                {
                throw new IOException("Unable to match the counter's name when loading ETMCounter");
                }

            init(reload, counter, reduced);

            }

        /**
         * Initialise
         * @param reloadValue
         * @param counterID
         * @param reducedCounter
         */
        private void init(int reloadValue, CounterRegisters counterID, boolean reducedCounter)
            {
            // setReloadValue throws IllegalArgumentException for values outside 0 to 65535, before
            // the reduced check runs.
            setReloadValue(reloadValue);
            setCounterID(counterID);
            setReducedCounter(reducedCounter);

            // Only reduced counters are accepted. Both constructors throw IllegalStateException
            // for any other counter.
            if (!reducedCounter)
                {
                throw new IllegalStateException("Full Counters not implemented - but detected a non reduced function counter.");
                }
            }


        /**
         * Program the counter into memory.
         * @param ram
         * @throws Exception
         */
        public void program(IRam ram, int etmTraceEnableBase) throws Exception
            {
            // The register number from counterID is multiplied by 4 to give a byte offset. For
            // example, number 5 writes to etmTraceEnableBase + 20.
            ram.write32(etmTraceEnableBase + (counterID.getReloadValue() * 4), reloadValue);

            }

        /**
         * Update from memory
         *
         * @param ram
         * @throws Exception
         */
        public void update(IRam ram, int etmTraceEnableBase) throws Exception
            {
            // A value read outside 0 to 65535 throws IllegalArgumentException and leaves
            // reloadValue unchanged.
            setReloadValue(ram.read32(etmTraceEnableBase + (counterID.getReloadValue() * 4)));

            if(reducedCounter == false)
                {
                assert(false) : "not implement yet";
                }

            }



        /**
         * @param reloadValue
         *            the reloadValue to set
         */
        public void setReloadValue(int reloadValue)
            {

            // Both bounds are inclusive.
            if ((reloadValue > getMaximum()) || (reloadValue < getMinimum()))
                {
                throw new IllegalArgumentException("Counter value out of range - must be between " + getMinimum() + " and " + getMaximum());
                }


            this.reloadValue = reloadValue;
            }


        /**
         * @return the reloadValue
         */
        public int getReloadValue()
            {
            return reloadValue;
            }


        public int getMaximum()
            {
            return 65535; // 2^16 - 1
            }


        public int getMinimum()
            {
            return 0;
            }


        /**
         * @param counterID
         *            the counterID to set
         */
        private void setCounterID(CounterRegisters counterID)
            {
            this.counterID = counterID;
            }


        public CounterRegisters getCounterID()
            {
            return counterID;
            }


        /**
         * @param reducedCounter
         *            the reducedCounter to set
         */
        private void setReducedCounter(boolean reducedCounter)
            {
            this.reducedCounter = reducedCounter;
            }


        /**
         * @return the reducedCounter
         */
        public boolean isReducedCounter()
            {
            return reducedCounter;
            }

        /**
         * Save the object to the memento
         * @param memento
         */
        public void save(IMemento memento)
            {
            assert(memento != null) : "ETMCounter#save - memento cannot be null.";

            IMemento counter = memento.createChild(TAG_COUNTER);

            counter.putBoolean(TAG_IS_REDUCED, reducedCounter);

            // Stored as text and read back with Enum.valueOf in the memento constructor.
            counter.putString(TAG_ID, counterID.toString());

            counter.putInteger(TAG_RELOAD, reloadValue);
            }

        /**
         * Load the counter objects from the memento (an array is possible because
         * of the way that many objects may have the same tag)
         * @param memento
         * @return
         */
        public static ETMCounter[] load(IMemento memento) throws IOException
            {
            // Every direct EtmCounter child is loaded. If there are none, the result is an empty
            // array.
            IMemento[] counters = memento.getChildren(TAG_COUNTER);

            ETMCounter[] counts = new ETMCounter[counters.length];

            for (int i=0; i<counters.length; i++)
                {
                counts[i] = new ETMCounter(counters[i]);
                }

            return counts;
            }

    }
