package com.fenvavio.etmetb.configure;

import com.fenvavio.etmetb.capture.IRam;
import com.fenvavio.etmetb.constants.dwt.DwtAddressCompFunctions;
import com.fenvavio.etmetb.registers.Register;
import com.fenvavio.etmetb.registers.dwt.DWT_CTRL;
import com.fenvavio.etmetb.registers.dwt.DWT_FUNCTIONn;

import java.io.IOException;
import java.util.Vector;

import org.eclipse.ui.IMemento;

/**
 * Summary of the DWT features, built either by probing target memory or from a saved memento. Each
 * per-comparator array has numComparators entries, and index i refers to comparator i + 1.
 */
public class DwtFeatureCheck
    {
        /**
         * Sizes every per-comparator array, so it must be set before any of them is built or
         * loaded.
         */
        private int                    numComparators;


    /**
     * Largest mask value each comparator accepted when probed, in the range 0 to 31.
     */
    private int[]                  maxAddressMask;
    private int                    dwtBase;


    /**
     * Indicates if the Cycle counter event is available in the system
     */
    private boolean                cycleCounterMatchSupported;

    /**
     * Whether each comparator's DATAVMATCH bit read back as 1 after writing 1. When true,
     * buildSupportedFunctions adds the data value functions.
     */
    private boolean[]              dataComparatorSupported;

    /**
     * Whether LNK1ENA read as 1 on each comparator.
     */
    private boolean[]              secondlinkedAddressSupported;
    /**
     * Element i holds the comparator whose ID is i + 1.
     */
    private DwtComparator[]        dwtComparators;


    /**
     * An index into this array is a comparator - it then returns a vector of
     * supported functions on that comparator
     */
    private DwtAddressCompFunctions[][] supportedFunctions;

    /**
     * Parallel to supportedFunctions: the same indices name the same function.
     */
    private String[][]                  supportedFunctionNames;

    /**
     * Offset of the first comparator's mask register from dwtBase. Each further comparator adds
     * 0x10, so index 2 is at 0x24 + 0x20 = 0x44.
     */
    private static final int            DWT_MASK_BASE = 0x24;

    /**
     * Whether CMPMATCH feaure supported
     */
    private boolean                     cmpmatchSupported;


    /**
     * These strings are the saved keys. Renaming one stops previously saved mementos from loading.
     */
    private static final String TAG_DWT_FEATURES     = "DWTfeatures"; 	//$NON-NLS-1$
    private static final String TAG_DWT_COMPARATORS  = "DWTcomparators"; //$NON-NLS-1$
    private static final String TAG_DWT_NUMBER       = "Number";         //$NON-NLS-1$
    private static final String TAG_DWT_SUPPORTED    = "Supported";      //$NON-NLS-1$
    private static final String TAG_CYCLE_SUPPORTED  = "CycleCounter";   //$NON-NLS-1$
    private static final String TAG_CMPMATCH_SUPPORTED = "CmpMatch";     //$NON-NLS-1$
    private static final String TAG_MAX_MASK         = "MaxMask";        //$NON-NLS-1$
    private static final String TAG_DATA_COMP        = "DataComp";       //$NON-NLS-1$
    private static final String TAG_LINK1            = "Link1";          //$NON-NLS-1$
    private static final String TAG_DWT_BASE 		  = "Base";      		   //$NON-NLS-1$
    private static final String TAG_COMP_DETAILS     = "CompDetails";    //$NON-NLS-1$


    /**
     * Create the DWT feature check - get details on the DWT features
     * @param ram
     * @param dwtBase
     * @throws Exception
     */
    public DwtFeatureCheck(IRam ram, int dwtBase) throws Exception
        {
        super();

    		this.dwtBase = dwtBase;

        Register<DWT_CTRL> ctrl = new Register<DWT_CTRL>(ram, dwtBase, DWT_CTRL.class);

        // NUMCOMP must be read first, because every later step sizes its arrays from
        // numComparators.
        setNumComparators(ctrl.get(DWT_CTRL.NUMCOMP));

        // Comparator settings are read before the probes below write to the target. The probes
        // restore what they change.
        getDwtCompSettings(ram, dwtBase);


        // NOEXTTRIG and NOCYCCNT are read as "not present" flags, so 0 means the feature is
        // available.
        setCmpmatchSupported(ctrl.get(DWT_CTRL.NOEXTTRIG) == 0);
        setCycleCounterMatchSupported(ctrl.get(DWT_CTRL.NOCYCCNT) == 0);


        // Both probes write to target registers and then restore them. They must run before
        // buildSupportedFunctions, which reads their results.
        getMaxMaskSizes(ram);

        checkForDataComparator(ram, dwtBase);

        buildSupportedFunctions();

        }


    /**
     * Rebuilds the features from the memento written by save, without touching the target. Throws
     * IOException when the DWT features or a required integer is missing.
     */
    public DwtFeatureCheck(IMemento memento) throws IOException
        {
        super();
        IMemento dwt = memento.getChild(TAG_DWT_FEATURES);

        if (dwt == null)
            {
            throw new IOException("Unable to locate element " + TAG_DWT_FEATURES);
            }

        dwtBase = intLoadHelper(dwt, TAG_DWT_BASE);


        // loadComparators sets numComparators, which loadSupported needs to size its arrays, so
        // this order must stay.
        loadComparators(dwt);

        loadSupported(dwt);

        // The function lists are not saved. They are rebuilt here from the loaded flags.
        buildSupportedFunctions();
        }


    /**
     * Extract an int value from the memento
     * @param memento
     * @param element
     * @return An int value
     */
    private int intLoadHelper(IMemento memento, String element) throws IOException
        {

        // A missing key gives null here. It is turned into an IOException so that an incomplete
        // memento fails at load time.
        Integer value = memento.getInteger(element);

        if (value == null)
            {
            throw new IOException("Unable to locate element " + element);
            }

        return value;

        }

    /**
     * Extract a boolean value from the Memento
     * @param memento
     * @param element
     * @return a boolean value
     */
    private boolean boolLoadHelper(IMemento memento, String element) throws IOException
        {

        Boolean value = memento.getBoolean(element);

        if (value == null)
            {
            throw new IOException("Unable to locate element " + element);
            }

        return value;

        }


    /**
     * @param numComparators
     *            the numComparators to set
     */
    public void setNumComparators(int numComparators)
        {
        this.numComparators = numComparators;
        }


    /**
     * Read the settings of each DWT comparator from memory
     */
    private void getDwtCompSettings(IRam ram, int dwtBase) throws Exception
        {

        dwtComparators = new DwtComparator[numComparators];

        for (int i = 0; i < numComparators; i++)
            {

            dwtComparators[i] = new DwtComparator(i + 1, ram, dwtBase);

            }


        }


    /**
     * Returns the number of DWT comparators
     * @return
     */
    public int getNumComparators()
        {
        return numComparators;
        }

    /**
     * Returns the maximum value of the mask size
     * @param compNum The comparator number (1 indexed)
     * @return
     */
    public int getMaxAddressMaskSize(int compNum)
        {


        // compNum is 1-indexed here, unlike getFunctions and getFunctionNames, which take a
        // 0-based index.
        if ((compNum >= 1) && (compNum <= numComparators))
            {
            return maxAddressMask[compNum - 1];
            }
        else
            {
            if (numComparators == 0)
                {
                throw new IllegalArgumentException("Requesting max mask for for unimplemented comparator " + compNum + " - no implemented comparators detected!");
                }
            else
                {
                throw new IllegalArgumentException("Requesting max mask for for unimplemented comparator " + compNum + " - note should be 1-indexed and in the range [1, " +
                        numComparators + "].");
                }
            }



        }

    /**
     * @param cmpmatchSupported
     *            the cmpmatchSupported to set
     */
    public void setCmpmatchSupported(boolean cmpmatchSupported)
        {
        this.cmpmatchSupported = cmpmatchSupported;
        }

    /**
     * Returns whether the CMPMATCH form of the DWT is supported. If this is not supported
     * then the older Comparator and mask format is used
     * @return True if the CMPMATCH comparators are supported
     */
    public boolean isCmpmatchSupported()
        {
        return cmpmatchSupported;
        }

    /**
     * For each comparator, this saves the mask register, writes 0x1F (all five mask bits), and
     * reads back what stuck before restoring it. If the register holds only 0x0F after the write,
     * the maximum mask is 15.
     */
    private void getMaxMaskSizes(IRam ram) throws Exception
        {

        maxAddressMask = new int[numComparators];

        for (int i = 0; i < numComparators; i++)
            {



            int maskOffset = DWT_MASK_BASE + (i * 0x10);

            int savedMask = ram.read32(dwtBase + maskOffset);
            ram.write32(dwtBase + maskOffset, 0x1F);
            maxAddressMask[i] = ram.read32(dwtBase + maskOffset) & 0x1F;
            // Writing back the saved value leaves the target mask as it was found.
            ram.write32(dwtBase + maskOffset, savedMask);

            }

        }

    /**
     * The data comparator support is detected by checking whether the DATAVMATCH bit
     * of the DWT function registers is writable.
     * @param ram
     * @param dwtBase
     * @throws Exception
     */
    private void checkForDataComparator(IRam ram, int dwtBase) throws Exception
        {

        dataComparatorSupported = new boolean[numComparators]; // defaults to false
        secondlinkedAddressSupported = new boolean[numComparators]; // defaults to false

        for (int i = 0; i < numComparators; i++)
            {
            dataComparatorSupported[i] = false;
            // Function register address for index i is dwtBase plus 0x10 per comparator.
            int comparatorBase = dwtBase + (i*0x10);

            Register<DWT_FUNCTIONn> functionRegister = new Register<DWT_FUNCTIONn>(ram, comparatorBase, DWT_FUNCTIONn.class);
            // The current bit is kept so it can be written back after the probe.
            int defaultV = functionRegister.get(DWT_FUNCTIONn.DATAVMATCH);

            // check the bit is writable, then restore it
            functionRegister.setValue(DWT_FUNCTIONn.DATAVMATCH, 1, ram, comparatorBase);
            // A bit that reads back as 1 after being written with 1 is taken as implemented.
            if (functionRegister.get(DWT_FUNCTIONn.DATAVMATCH) == 1)
                {
                dataComparatorSupported[i] = true;
                }

            functionRegister.setValue(DWT_FUNCTIONn.DATAVMATCH, defaultV, ram, comparatorBase);

            // LNK1ENA is only read, never written by this probe.
            if (functionRegister.get(DWT_FUNCTIONn.LNK1ENA) == 1)
                {
                secondlinkedAddressSupported[i] = true;
                }
            else
                {
                secondlinkedAddressSupported[i] = false;
                }

            }

        }

    /**
     * Set if the cycle counter match function is supported/available
     * @param cycleCounterMatchSupported
     *            the cycleCounterMatchSupported to set
     */
    private void setCycleCounterMatchSupported(boolean cycleCounterMatchSupported)
        {
        this.cycleCounterMatchSupported = cycleCounterMatchSupported;
        }


    /**
     * @return the cycleCounterMatchSUpported
     */
    public boolean isCycleCounterMatchSupported()
        {
        return cycleCounterMatchSupported;
        }

    /**
     * Build the array of strings that represents the supported functions
     */
    private void buildSupportedFunctions()
        {
        // Each list starts with DISABLED at index 0, followed by four address functions. The order
        // added here is the order of the returned arrays.
        supportedFunctions = new DwtAddressCompFunctions[numComparators][];
        supportedFunctionNames = new String[numComparators][];


        for (int i=0; i<numComparators; i++)
       	{

       	Vector<DwtAddressCompFunctions> fv = new Vector<DwtAddressCompFunctions>();

       	fv.add(DwtAddressCompFunctions.DISABLED);

       	if (isCmpmatchSupported())
       		{
       		fv.add(DwtAddressCompFunctions.CMPMATCH_INS_ADD);
       		fv.add(DwtAddressCompFunctions.CMPMATCH_DATA_ADD_RW);
       		fv.add(DwtAddressCompFunctions.CMPMATCH_DATA_ADD_RO);
       		fv.add(DwtAddressCompFunctions.CMPMATCH_DATA_ADD_WO);

       		}
       	else
       		{
       		fv.add(DwtAddressCompFunctions.WP_INS_ADD);
       		fv.add(DwtAddressCompFunctions.WP_DATA_ADD_RO);
       		fv.add(DwtAddressCompFunctions.WP_DATA_ADD_WO);
       		fv.add(DwtAddressCompFunctions.WP_DATA_ADD_RW);
       		}


       	// Only index 0, which is comparator 1, is offered the cycle counter function.
       	if ((i == 0) && cycleCounterMatchSupported) //only for comparator 1
       		{
       		fv.add(DwtAddressCompFunctions.CMPMATCH_CYCLE_COUNTER);
       		}

       	// dataComparatorSupported must already be filled, either by the probe or by loadSupported,
       	// before this runs.
       	if (dataComparatorSupported[i])
       		{
       		if (isCmpmatchSupported())
       			{
       			fv.add(DwtAddressCompFunctions.CMPMATCH_DATA_VALUE_RW);
           		fv.add(DwtAddressCompFunctions.CMPMATCH_DATA_VALUE_RO);
           		fv.add(DwtAddressCompFunctions.CMPMATCH_DATA_VALUE_WO);
       			}
       		else
       			{

           		fv.add(DwtAddressCompFunctions.WP_DATA_VALUE_RO);
           		fv.add(DwtAddressCompFunctions.WP_DATA_VALUE_WO);
           		fv.add(DwtAddressCompFunctions.WP_DATA_VALUE_RW);
       			}
       		}


       	// Names are filled at matching indices, so position j in both arrays describes the same
       	// function.
       	supportedFunctions[i] = fv.toArray(new DwtAddressCompFunctions[0]);

       	supportedFunctionNames[i] = new String[fv.size()];

       	for (int j=0; j<supportedFunctions[i].length; j++)
       		{
       		supportedFunctionNames[i][j] = supportedFunctions[i][j].getDesc();
       		}
       	}
       }


    /**
     * Returns an array of the valid functions names for the required comparator
     * @param compNum The index into the comparator list (0 indexed)
     * @return An array of strings representing the comparator function choices that are valid for the
     * requested comparator
     */
    public String[] getFunctionNames(int compNum)
        {
        // Takes a 0-based index, unlike getComp. An index outside 0 to numComparators - 1 throws
        // ArrayIndexOutOfBoundsException.
        return supportedFunctionNames[compNum];
        }

    /**
     * Returns an array of Functions for the requested comparator
     * @param compNum The index into the comparator list (0 indexed)
     * @return An array of enums representing the comparator functions that are valid for the
     * requested comparator
     */
    public DwtAddressCompFunctions[] getFunctions(int compNum)
        {
        return supportedFunctions[compNum];
        }


    /**
     * Takes a 1-based number and throws IllegalArgumentException outside 1 to numComparators.
     */
    public DwtComparator getComp(int compNum)
        {

        if ((compNum > numComparators) || (compNum < 1))
            {
            throw new IllegalArgumentException("Comparators should be 1 indexed between 1 and max num of comparators (" + numComparators + "). Got: " + compNum);
            }



        return dwtComparators[compNum - 1];

        }


    /**
     * Replaces the stored comparator at getID() - 1. IDs are 1-based, as assigned in
     * getDwtCompSettings.
     */
    public void setComp(DwtComparator comp)
        {

        int compNum = comp.getID() - 1;

        if ((compNum >= numComparators) || (compNum < 0))
            {
            throw new IllegalArgumentException("DWT_COMPARATOR id is too high - got " + compNum + " (zero indexed)");
            }

        dwtComparators[compNum] = comp;

        }


    /**
     * Detect if data comparison is supported on the given comparator. If not, then
     * the comparator can only do address comparison
     * @param compNum Indicates the comparator number 1 ... n. Will throw an IllegalArgumentException if
     * out of range
     * @return True if data comparison is supported on that comparator, false if not.
     */
    public boolean isDataComparisonSupported(int compNum)
        {

        if ((compNum <=numComparators) && (compNum >=1))
            {
            return dataComparatorSupported[compNum-1];
            }
        else
            {
            throw new IllegalArgumentException("Comparators should be 1 indexed between 1 and max num of comparators (" + numComparators + "). Got: " + compNum);
            }

        }


    /**
     * Save the dwt configuration into the memento
     * @param memento
     */
    public void save(IMemento memento)
        {
        /*
         * <DWTfeatures>
         *   <Base>..</Base>
         *
         *  <DWTcomparators>
         *     <Number>..</Number>
         *     DWTcomparator elements
         *  </DWTcomparators>
         *
         *  <Supported>
         *     <CycleCounter />
         *     <CmpMatch />
         *     <CompDetails>
         *        <Number> </Number> // comp detail index
         *        <MaxMask> </MaxMask>
         *        <DataComp/>
         *        <Link1 />
         *     </CompDetails>
         *     ...
         *  </Supported>
         *
         *
         * </DWTfeatures>
         */


        IMemento dwt = memento.createChild(TAG_DWT_FEATURES);

        dwt.putInteger(TAG_DWT_BASE, dwtBase);

        saveComparators(dwt);

        saveSupported(dwt);


        }

    /**
     * Save the supported list
     * @param dwt
     */
    private void saveSupported(IMemento dwt)
        {
        IMemento supported = dwt.createChild(TAG_DWT_SUPPORTED);

        supported.putBoolean(TAG_CYCLE_SUPPORTED, cycleCounterMatchSupported);

        supported.putBoolean(TAG_CMPMATCH_SUPPORTED, cmpmatchSupported);

        for (int i=0; i<numComparators; i++)
            {
            IMemento details = supported.createChild(TAG_COMP_DETAILS);

            // Stores the 0-based index, which loadSupported uses directly as the array index.
            details.putInteger(TAG_DWT_NUMBER, i);

            details.putInteger(TAG_MAX_MASK, maxAddressMask[i]);

            details.putBoolean(TAG_DATA_COMP, dataComparatorSupported[i]);

            details.putBoolean(TAG_LINK1, secondlinkedAddressSupported[i]);

            }

        }

    /**
     * Load the supported configs
     * @param dwt
     */
    private void loadSupported(IMemento dwt) throws IOException
        {

        // Arrays are sized from numComparators, so loadComparators must have run first.
        maxAddressMask = new int[numComparators];
        dataComparatorSupported = new boolean[numComparators];
        secondlinkedAddressSupported = new boolean[numComparators];

        IMemento supported = dwt.getChild(TAG_DWT_SUPPORTED);


        cycleCounterMatchSupported = supported.getBoolean(TAG_CYCLE_SUPPORTED);
        cmpmatchSupported = supported.getBoolean(TAG_CMPMATCH_SUPPORTED);

        // Each CompDetails child is placed by its saved Number, so their order in the memento does
        // not matter. A Number at or above numComparators throws ArrayIndexOutOfBoundsException.
        for (IMemento details : supported.getChildren(TAG_COMP_DETAILS))
            {

            int i = intLoadHelper(details, TAG_DWT_NUMBER);

            maxAddressMask[i] = intLoadHelper(details, TAG_MAX_MASK);

            dataComparatorSupported[i] = boolLoadHelper(details, TAG_DATA_COMP);

            secondlinkedAddressSupported[i] = boolLoadHelper(details, TAG_LINK1);
            }

        }


    /**
     * Save the DWT Comparators details
     * @param dwt
     */
    private void saveComparators(IMemento dwt)
        {
        IMemento dwtc = dwt.createChild(TAG_DWT_COMPARATORS);

        // The count is saved separately so that loading can compare it with the comparators
        // actually read.
        dwtc.putInteger(TAG_DWT_NUMBER, numComparators);

        for (DwtComparator comp : dwtComparators)
            {
            comp.save(dwtc);
            }


        }

    /**
     * Load the DWT comparators
     * @param dwt The memento with the comparator info
     */
    private void loadComparators(IMemento dwt) throws IOException
        {

        IMemento dwtc = dwt.getChild(TAG_DWT_COMPARATORS);

        numComparators = intLoadHelper(dwtc, TAG_DWT_NUMBER);



        //Load comparators and check numbers match
        dwtComparators = DwtComparator.load(dwtc);

        // This check runs only with assertions enabled. Otherwise a mismatch is not detected here.
        assert (numComparators == dwtComparators.length) : "Load DWT comparators: Stated number of compartators does not match loaded number";

        }

    }
