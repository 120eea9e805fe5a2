package com.fenvavio.etmetb.configure;

import com.fenvavio.etmetb.capture.IRam;
import com.fenvavio.etmetb.registers.Register;
import com.fenvavio.etmetb.registers.etb.ETB_RAM_DEPTH;
import com.fenvavio.etmetb.registers.etb.ETB_RAM_WIDTH;

import java.io.IOException;

import org.eclipse.ui.IMemento;

/**
 * ETB RAM width and depth, read from target registers or from a memento.
 */
public class EtbFeatures
    {
        private int	ramWidth;
        private int	ramDepth;

        /**
         * These strings are the saved keys. Renaming one stops previously saved mementos from
         * loading.
         */
        private String TAG_ETB_MEM = "EtbFeatures";
        private String TAG_RAM_DEPTH = "RAMdepth";
        private String TAG_RAM_WIDTH = "RAMwidth";


         /**
          * Create the ETB FEATURE object by reading from memory
          * @param ram
          * @param etbBase
          * @throws Exception
          */
        public EtbFeatures(IRam ram, int etbBase) throws Exception
            {

            if(!checkID(ram, etbBase))
                {
                throw new IllegalStateException("ETB ID register did not match - read: " + String.format("0x%x", 0xFF));
                }


            Register<ETB_RAM_DEPTH> depth = new Register<ETB_RAM_DEPTH>(ram, etbBase, ETB_RAM_DEPTH.class);
            Register<ETB_RAM_WIDTH> width = new Register<ETB_RAM_WIDTH>(ram, etbBase, ETB_RAM_WIDTH.class);

            // Both values are stored as read from the register fields, without scaling.
            ramWidth = width.get(ETB_RAM_WIDTH.Width);
            ramDepth = depth.get(ETB_RAM_DEPTH.DEPTH);

            }


        /**
         * Load the object from an IMemento
         * @param memento
         * @throws IOException
         */
        public EtbFeatures(IMemento memento) throws IOException
            {

            // Expects the same parent memento that was passed to save, which created this child.
            IMemento etb = memento.getChild(TAG_ETB_MEM);

            if (etb == null)
                {
                throw new IOException("Unable to locate element " + TAG_ETB_MEM);
                }

            ramDepth = intLoadHelper(etb, TAG_RAM_DEPTH);
            ramWidth = intLoadHelper(etb, TAG_RAM_WIDTH);
            }


        /**
         * Extract an int value from the memento
         * @param memento
         * @param element
         * @return An int value
         */
        private int intLoadHelper(IMemento memento, String element) throws IOException
            {

            // A missing key gives null. It is turned into an IOException so that an incomplete
            // memento fails at load time.
            Integer value = memento.getInteger(element);

            if (value == null)
                {
                throw new IOException("Unable to locate element " + element);
                }

            return value;

            }


        /**
         * Return the size of the ETB RAM in units of the ram width
         * @return
         */
        public int getRamDepth()
            {
            return ramDepth;
            }


        public int getRamWidth()
            {
            return ramWidth;
            }

        /**
         * Save the ETB features to the memento
         * @param memento
         */
        public void save(IMemento memento)
            {

            IMemento mem = memento.createChild(TAG_ETB_MEM);

            mem.putInteger(TAG_RAM_DEPTH, ramDepth);
            mem.putInteger(TAG_RAM_WIDTH, ramWidth);

            }


        /**
         * Check the ID register - currently no check is made and the ETB is always accepted
         * @param ram
         * @param etbBase
         * @return
         */
        private boolean checkID(IRam ram, int etbBase) throws Exception
            {

        	return true;
            }
    }
