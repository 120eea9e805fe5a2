/*
 * Edits the ETM trace settings held in a ConfigureETM object, which it takes from an
 * EtmEtbTraceConfigurer, through an SWT/JFace dialog. createDialogArea builds the groups of
 * widgets, one group per area: trace enable, stalling, watchpoint comparators, counters, trigger,
 * trigger position, timestamp and general settings. Each group starts with values read from
 * configureETM. refreshDialogControls loads a newly loaded configurer's values into the widgets
 * that already exist. okPressed validates the widgets, and updateConfig then writes their values
 * back into configureETM. Modify listeners call doValidation, which gathers error text into the
 * dialog message and disables the OK and Save buttons while there are errors. EventBlock handles
 * each editable event, which is a boolean function of up to two resources.
 */
package com.fenvavio.etmetb.dialog;

import com.fenvavio.etmetb.configure.ConfigureETM;
import com.fenvavio.etmetb.configure.DwtComparator;
import com.fenvavio.etmetb.configure.ETMCounter;
import com.fenvavio.etmetb.configure.ETMEvent;
import com.fenvavio.etmetb.configure.EtmEtbTraceConfigurer;
import com.fenvavio.etmetb.configure.TraceConfigurer;
import com.fenvavio.etmetb.constants.dwt.DwtAddressCompFunctions;
import com.fenvavio.etmetb.constants.etm.ETM_COUNTS;
import com.fenvavio.etmetb.constants.etm.ETM_FEATURES;
import com.fenvavio.etmetb.constants.resources.ResBooleanFunction;
import com.fenvavio.etmetb.constants.resources.ResourceIdentifier;
import com.fenvavio.utils.dialogs.GadgetData;
import com.fenvavio.utils.general.Reporter;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * The constructor rejects any configurer that is not an EtmEtbTraceConfigurer. It also caches the
 * resource names and the comparator count before createDialogArea runs, because every widget array
 * is sized from those values.
 */
public class ETMConfigDialog extends ConfigDialog {

	/*
	 * The ETM device we are configuring
	 */
	ConfigureETM configureETM;

	/*
	 * Private variable to hold the number of DWT comparators.
	 */
	private int numDwtComparators;

	/*
	 * DWT entries for each comparator.
	 */
	Combo dwtType[];
	/**
	 * Each DWT array has one slot per comparator. Slot i edits comparator i + 1, because
	 * getDwtComparator is 1-based.
	 */
	Button dwtStartCheck[];
	Button dwtStopCheck[];
	/**
	 * dwtBlock first fills each slot with the row-number label and then overwrites it with the
	 * range label, so after creation the array holds the labels that refreshRangeLabels rewrites.
	 */
	Label dwtCompareLabel[];
	/**
	 * Holds hex text such as 0x20001000, parsed with getNumber. Edits refresh every range label
	 * and revalidate the dialog.
	 */
	Text dwtCompareAddressText[];
	Spinner dwtCompareMaskSpinner[];
	// Data value comparison parameters for DWT
	Combo dwtDataValSize[];
	/**
	 * The data-size and link combos stay null for comparators without data value comparison. Later
	 * code tests dwtDataValSize[i] for null to decide whether all three exist.
	 */
	Combo dwtLinkAddress0[];
	Combo dwtLinkAddress1[];

	/* 
	 * All resources as strings
	 */
	ResourceIdentifier[] resources;
	/**
	 * Holds the display names of resources, followed by one extra "(none)" entry. Index
	 * resources.length therefore means no resource, matching what matchResource returns for an
	 * unknown or null resource.
	 */
	String[] resourceStrings;

	/*
	 * Trigger counter
	 */
	Label trigCountLabel;
	/**
	 * The scale's selection is the number of words before the trigger. The stored trigger counter
	 * is the scale maximum minus that selection.
	 */
	Scale trigCountScale;

	/**
	 * Kept as a field so triggerCounterRefresh can call it directly to redraw the before, after
	 * and info labels.
	 */
	SelectionListener trigCounterSelectionListener;

	/*
	 * Counters
	 */
	Text[] countReload;
	ModifyListener[] countModifyListener;

	/*
	 * Main settings
	 */
	Button allBranches;
	Button debugRequest;
	Button timestamp;

	/*
	 * Stalling
	 */
	Button stall;
	/**
	 * The stall and stallLevel widgets exist only when the ETM has FIFOFULL. Every method that
	 * touches them repeats that feature check.
	 */
	Scale stallLevel;

	/**
	 * Kept so stallBlockRefresh can redraw the byte-count label after a programmatic selection
	 * change.
	 */
	SelectionListener stallLevelSelectionListener;

	/*
	 * Trace blocks
	 */
	EventBlock timestampBlock;
	/**
	 * Stays null when timestamping is not implemented. doValidation and updateConfig both test for
	 * null before using it.
	 */
	EventBlock triggerBlock;
	EventBlock traceEnableBlock;

	/**
	 * Create a new configuration dialog for ETMs
	 * 
	 * @param parentShell - Parent shell to which the dialog will be attached
	 */
	public ETMConfigDialog(Shell parentShell, String title, String message, TraceConfigurer configurer) {
		super(parentShell, title, message, configurer);

		if (configurer instanceof EtmEtbTraceConfigurer) {
			this.configureETM = ((EtmEtbTraceConfigurer)configurer).getConfigureETM();
		} else {
			throw new IllegalArgumentException("The passed TraceConfigurer does not support EtmEtb");
		}
		
		// getDialogData always returns an empty array, so this block contributes no generic gadget
		// data to the superclass.
		setData(getDialogData());

		// Get potential event parts
		this.resources = configureETM.getSupportedResources();
		// One extra slot is reserved for the trailing "(none)" entry. For example, 6 resources
		// give 7 strings, and index 6 means no resource.
		resourceStrings = new String[resources.length + 1];
		for (int i=0; i < resources.length ; i++) {
			resourceStrings[i] = resources[i].getDisplayName();
		}
		resourceStrings[resources.length] = "(none)";

		// This count sizes every DWT widget array and bounds every comparator loop in the dialog.
		this.numDwtComparators = configureETM.getFeatures().getDwtFeatures().getNumComparators();
	}

	/**
	 * Creates the main dialog area
	 * 
	 * @param parent - the parent composite
	 * 
	 * @return the main dialog area composite
	 */
	@Override
	protected Control createDialogArea(Composite parent) {

		final Composite composite = (Composite) super.createDialogArea(parent);

		// A single column stacks the groups in the order of the calls below.
		composite.setLayout(new GridLayout(1, false));

		this.traceEnableBlock(composite);
		this.stallBlock(composite);
		this.dwtBlock(composite);
		this.counterBlock(composite);
		this.triggerBlock(composite);
		this.triggerCounter(composite);
		this.timestampBlock(composite);
		this.mainSettingsBlock(composite);
		// Runs once all groups exist, so the message area reflects the loaded values at once.
		// JFace builds the button bar after the dialog area, so the OK and Save buttons may not
		// exist yet; doValidation's null check on the OK button covers that.
		this.doValidation();

		return composite;
	}

	@Override
	protected void refreshDialogControls() {
		// After Load... fTraceConfigurer is the loaded configurer; show and edit its ConfigureETM.
		this.configureETM = ((EtmEtbTraceConfigurer) fTraceConfigurer).getConfigureETM();
		// Each refresh method writes into widgets made by createDialogArea, so this must only run
		// after the dialog area has been created.
		this.mainSettingsRefresh();
		this.stallBlockRefresh();
		this.traceEnableBlockRefresh();
		this.dwtBlockRefresh();
		this.counterBlockRefresh();
		this.triggerBlockRefresh();
		this.triggerCounterRefresh();
		this.timestampBlockRefresh();
	}

	/**
	 * Create block for timestamp generation event
	 * @param composite - parent object in which to place widgets
	 */
	private void timestampBlock(Composite composite) {
		
		// The timestamp event group is created only when the ETM reports timestamping. Otherwise
		// timestampBlock stays null.
		if (configureETM.getFeatures().etmSupports(ETM_FEATURES.TIMESTAMPING_IMPLEMENTED)) {
			this.timestampBlock = new EventBlock(configureETM.getTimestampEvent());
			this.timestampBlock.create(composite, "Timestamp generation event");
		}
	}
	
	/**
	 * Update timestamp block
	 */
	private void timestampBlockRefresh() {
		
		if (configureETM.getFeatures().etmSupports(ETM_FEATURES.TIMESTAMPING_IMPLEMENTED)) {
			// Uses the same feature test as timestampBlock, so setEvent is only called on a block
			// that was created.
			this.timestampBlock.setEvent(configureETM.getTimestampEvent());
		}
	}
	
	/**
	 * Create DWT block
	 * @param composite - parent object in which to place widgets
	 */
	private void dwtBlock(Composite composite) {

		Group group = new Group(composite, SWT.NONE);

		/*
		 * Widgets
		 */
		dwtType = new Combo[numDwtComparators];
		dwtStartCheck = new Button[numDwtComparators];
		dwtStopCheck = new Button[numDwtComparators];
		dwtCompareLabel = new Label[numDwtComparators];
		dwtCompareAddressText = new Text[numDwtComparators];
		dwtCompareMaskSpinner = new Spinner[numDwtComparators];
		// Data value comparison parameters for DWT
		dwtDataValSize = new Combo[numDwtComparators];
		dwtLinkAddress0 = new Combo[numDwtComparators];
		dwtLinkAddress1 = new Combo[numDwtComparators];

		// Link address - model
		String modelLinkAddress[] = new String[numDwtComparators];
		for (int i=0; i < numDwtComparators ; i++) {
			modelLinkAddress[i] = String.format("%d", i + 1);			
		}
		
		// Set up the layout and the labels for the columns
		group.setLayout(new GridLayout(7, false));
		group.setText("Watchpoint comparators");

		String labels[] = { "", "Start", "Stop", "Comparator", 
				"Match Value", "range", "Mask Size" };

		for (int i=0; i < labels.length; i++) {
			Label label = new Label(group, SWT.NONE);

			label.setText(labels[i]);
			label.setLayoutData(
					new GridData(SWT.LEFT, SWT.CENTER, false, false));
		}

		// Loop over comparators, create widgets and mark with initial
		// settings, also set up listeners.
		for (int i=0; i < numDwtComparators ; i++) {
			// Comparators are numbered from 1, while the widget arrays are indexed from 0.
			DwtComparator comp = configureETM.getDwtComparator(i + 1);

			// This row-number label is replaced in the array at the range-label step below, but it
			// stays in the grid as the row's first cell.
			dwtCompareLabel[i] = new Label(group, SWT.NONE);
			dwtCompareLabel[i].setText("" + (i+1));
			dwtCompareLabel[i].setLayoutData(
					new GridData(SWT.RIGHT, SWT.CENTER, false, false));

			dwtStartCheck[i] = new Button(group, SWT.CHECK);
			dwtStartCheck[i].setText("");
			dwtStartCheck[i].setLayoutData(
					new GridData(SWT.CENTER, SWT.CENTER, false, false));
			dwtStartCheck[i].setSelection(comp.isEnableStart());

			dwtStopCheck[i] = new Button(group, SWT.CHECK);
			dwtStopCheck[i].setText("");
			dwtStopCheck[i].setLayoutData(
					new GridData(SWT.CENTER, SWT.CENTER, false, false));
			dwtStopCheck[i].setSelection(comp.isEnableStop());

			// With data value support, the four remaining cells go into a nested 4-column group
			// that spans four outer columns. The size and link controls then wrap onto a second
			// row inside that group.
			Composite parent;
			// When data comparison is supported we have additional entries
			// here, so we also have to create sub-groups.
			if (configureETM.getFeatures().getDwtFeatures()
					.isDataComparisonSupported(i + 1)) {
				parent = new Group(group, SWT.NONE);
				parent.setLayout(new GridLayout(4, false));
				parent.setLayoutData(
						new GridData(SWT.RIGHT, SWT.BOTTOM, false, false, 4, 1));
			} else 
				parent = group;

			dwtType[i] = new Combo(parent, SWT.READ_ONLY);
			dwtType[i].setLayoutData(
					new GridData(SWT.FILL, SWT.BOTTOM, true, false));
			dwtType[i].setItems(configureETM.getFeatures()
					.getDwtFeatures().getFunctionNames(i));
			
			// matchInList turns the stored function into an index in this comparator's offered
			// function list. select is called before the listener is added, so it does not trigger
			// dwtBlockEnableWidgets; the call at the end of the loop body does that instead.
			dwtType[i].select(comp.getFunction().matchInList(configureETM.getFeatures()
					.getDwtFeatures().getFunctions(i)));

			// A final copy is needed so the anonymous listener can capture the loop index.
			final int comparatorIndex = i;

			// Catch changes to the type
			dwtType[i].addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					// Changing the comparator type re-applies which mask, range and data widgets
					// are active.
					dwtBlockEnableWidgets(comparatorIndex);							
				}
			});
			
			this.dwtCompareAddressText[i] = 
					new Text(parent, SWT.BORDER);

			this.dwtCompareAddressText[i].setLayoutData(
					new GridData(SWT.FILL, SWT.BOTTOM, true, false));

			// Uses eight-digit zero-padded hex, for example 0x00001000. This text is set before
			// the listener is attached, so it triggers no validation.
			this.dwtCompareAddressText[i].setText(
					String.format("0x%08x", comp.getCompValue()));

			this.dwtCompareAddressText[i].addModifyListener(
					this.addressTextModifyListener);

			// From here on, dwtCompareLabel[i] refers to this range label, which
			// refreshRangeLabels fills with the min-max address range.
			this.dwtCompareLabel[i] = new Label(parent, SWT.NONE);

			this.dwtCompareMaskSpinner[i] = 
					new Spinner(parent, SWT.BORDER);

			this.dwtCompareMaskSpinner[i].setMinimum(0);
			// The spinner's upper bound is the comparator's maximum mask size, taken from its
			// features. Its value is the number of low address bits that getRangeString ignores.
			this.dwtCompareMaskSpinner[i].setMaximum(
					configureETM.getFeatures().getDwtFeatures()
						.getMaxAddressMaskSize(i + 1));
			this.dwtCompareMaskSpinner[i].setIncrement(1);
			this.dwtCompareMaskSpinner[i].setPageIncrement(4);
			this.dwtCompareMaskSpinner[i].setSelection(comp.getMask());
			
			// Shares the address listener, so a mask change also recomputes the ranges.
			this.dwtCompareMaskSpinner[i].addModifyListener(
					this.addressTextModifyListener);
			
			// When data comparison is supported we have additional
			// parts that need to be set up
			if (configureETM.getFeatures().getDwtFeatures().
					isDataComparisonSupported(i + 1)) {
				
				// Size of data for Data Value Comparison
				Composite size = new Composite(parent, SWT.NONE);
				size.setLayout(new GridLayout(2, false));
				size.setLayoutData(
						new GridData(SWT.RIGHT, SWT.CENTER, true, true));
				new Label(size, SWT.NONE).setText("Data size");
				
				this.dwtDataValSize[i] = new Combo(size, SWT.READ_ONLY);
				this.dwtDataValSize[i].setLayoutData(
						new GridData(SWT.FILL, SWT.BOTTOM, true, false));
				this.dwtDataValSize[i].setItems(
						new String[] {"Byte", "Halfword", "Word"});
				// The item index is the stored size: 0 is Byte, 1 is Halfword and 2 is Word.
				this.dwtDataValSize[i].select(comp.getSize());
				
				// Link0 for Data Value Comparison
				Composite link = new Composite(parent, SWT.NONE);
				link.setLayout(new GridLayout(2, false));
				link.setLayoutData(
						new GridData(SWT.RIGHT, SWT.CENTER, true, true));
				new Label(link, SWT.NONE).setText("Link 0");
				
				this.dwtLinkAddress0[i] = new Combo(link, SWT.READ_ONLY);
				this.dwtLinkAddress0[i].setLayoutData(
						new GridData(SWT.RIGHT, SWT.BOTTOM, false, false));
				this.dwtLinkAddress0[i].setItems(modelLinkAddress);
				// getLink0 is used directly as a 0-based item index into modelLinkAddress.
				this.dwtLinkAddress0[i].select(comp.getLink0());
								
				// Link1 for Data Value Comparison
				Composite link1 = new Composite(parent, SWT.NONE);
				link1.setLayout(new GridLayout(2, false));
				link1.setLayoutData(
						new GridData(SWT.RIGHT, SWT.CENTER, true, true));
				new Label(link1, SWT.NONE).setText("Link 1");
				
				this.dwtLinkAddress1[i] = new Combo(link1, SWT.READ_ONLY);
				this.dwtLinkAddress1[i].setLayoutData(
						new GridData(SWT.RIGHT, SWT.BOTTOM, false, false));
				this.dwtLinkAddress1[i].setItems(modelLinkAddress);
				this.dwtLinkAddress1[i].select(comp.getLink1());
			}

			// Mark the widgets according to the DWT type selected
			this.dwtBlockEnableWidgets(i);
		}

		// Filled once after the loop, because no modify events fired while the widgets were being
		// given their initial values.
		this.refreshRangeLabels();
	}

	/**
	 * Enable/disable the various DWT widgets according to the
	 * chosen DWT type for this comparator.
	 * @param i - the DWT number (0-n)
	 */
	protected void dwtBlockEnableWidgets(int i) {

		// Get the selected function
		DwtAddressCompFunctions function = 
			configureETM.getFeatures().getDwtFeatures().getFunctions(i)
				[this.dwtType[i].getSelectionIndex()];

		// Enable/disable compare value according to type
		switch (function) {
		// These data value branches use the data-size and link combos without a null check, so
		// they expect the comparator to have been built with data comparison support.
		case CMPMATCH_DATA_VALUE_RO:
		case CMPMATCH_DATA_VALUE_WO:
		case CMPMATCH_DATA_VALUE_RW:
			// Disable mask and range, enable data value entries
			this.dwtCompareMaskSpinner[i].setEnabled(false);
			// The range label is only greyed by colour, not disabled, and the mask spinner is
			// disabled.
			this.dwtCompareLabel[i].setForeground(
					Display.getDefault().getSystemColor(SWT.COLOR_TITLE_INACTIVE_FOREGROUND));
			// Data value comparison parameters for DWT
			this.dwtDataValSize[i].setEnabled(true);
			this.dwtLinkAddress0[i].setEnabled(true);
			this.dwtLinkAddress1[i].setEnabled(true);
			break;
		// The cycle counter function uses neither the mask nor a data value, so both are
		// deactivated. The data-value combos are disabled only when they exist.
		case CMPMATCH_CYCLE_COUNTER:
			// Disable comparisons and range as it's not used by DWT
			this.dwtCompareMaskSpinner[i].setEnabled(false);
			this.dwtCompareLabel[i].setForeground(
					Display.getDefault().getSystemColor(SWT.COLOR_TITLE_INACTIVE_FOREGROUND));
			// Data value comparison parameters for DWT
			if (this.dwtDataValSize[i] != null) {
				this.dwtDataValSize[i].setEnabled(false);
				this.dwtLinkAddress0[i].setEnabled(false);
				this.dwtLinkAddress1[i].setEnabled(false);
			}
			break;
		// For address matches and DISABLED, the mask and range are restored. A null foreground
		// returns the label to the default colour set by the grey branches.
		case DISABLED:
		case CMPMATCH_INS_ADD:
		case CMPMATCH_DATA_ADD_RO:
		case CMPMATCH_DATA_ADD_WO:
		case CMPMATCH_DATA_ADD_RW:
			// Enable mask and range
			this.dwtCompareMaskSpinner[i].setEnabled(true);
			this.dwtCompareLabel[i].setEnabled(true);
			this.dwtCompareLabel[i].setForeground(null);
			// Data value comparison parameters for DWT
			if (this.dwtDataValSize[i] != null) {
				this.dwtDataValSize[i].setEnabled(false);
				this.dwtLinkAddress0[i].setEnabled(false);
				this.dwtLinkAddress1[i].setEnabled(false);
			}
			break;
		// An unknown function is only traced, and the widgets keep their previous state.
		default:
			Reporter.trace("com.fenvavio.etmetb",
					"Unhandled DWT type selected");
			break;
		}		
	}

	/**
	 * Update DWT block
	 */
	private void dwtBlockRefresh() {

		// Rewrites every widget from the current configureETM, which after a load is the loaded
		// configurer's ETM. It assumes the comparator count matches the one used to build the
		// widgets.
		for (int i=0; i < numDwtComparators ; i++) {

			DwtComparator comp = configureETM.getDwtComparator(i + 1);

			this.dwtStartCheck[i].setSelection(comp.isEnableStart());
			this.dwtStopCheck[i].setSelection(comp.isEnableStop());
			this.dwtType[i].select(comp.getFunction().
					matchInList(configureETM.getFeatures()
							.getDwtFeatures().getFunctions(i)));
			// setText fires addressTextModifyListener, so ranges and validation are recomputed row
			// by row while later rows still hold old values. The final refreshRangeLabels call
			// makes all rows consistent.
			this.dwtCompareAddressText[i].setText(
					String.format("0x%08x", comp.getCompValue()));
			this.dwtCompareMaskSpinner[i].setSelection(comp.getMask());
			
			// When data comparison is supported we have additional
			// parts that need to be set up
			if (this.dwtDataValSize[i] != null) {
				// Size of data for Data Value Comparison
				this.dwtDataValSize[i].select(comp.getSize());
				// The data-value combos are hidden rather than removed when the features say this
				// comparator has no data comparison.
				this.dwtDataValSize[i].setVisible(configureETM.getFeatures()
						.getDwtFeatures().isDataComparisonSupported(i + 1));
				
				// Link0 for Data Value Comparison
				this.dwtLinkAddress0[i].select(comp.getLink0());
				this.dwtLinkAddress0[i].setVisible(configureETM.getFeatures()
						.getDwtFeatures().isDataComparisonSupported(i + 1));

				// Link1 for Data Value Comparison
				this.dwtLinkAddress1[i].select(comp.getLink1());
				this.dwtLinkAddress1[i].setVisible(configureETM.getFeatures()
						.getDwtFeatures().isDataComparisonSupported(i + 1));
			}
		}
	
		// Refresh labels
		this.refreshRangeLabels();
	}

	/**
	 * Create trigger block
	 * @param composite - parent object in which to place widgets
	 */
	private void triggerBlock(Composite composite) {

		// Wraps the trigger event, which may be null. EventBlock.create then substitutes a default
		// event.
		this.triggerBlock = new EventBlock(configureETM.getTrigger());
		this.triggerBlock.create(composite, "Trigger condition");
	}

	/**
	 * Update trigger block
	 */
	private void triggerBlockRefresh() {
		this.triggerBlock.setEvent(configureETM.getTrigger());
	}

	/**
	 * Create trace enable block
	 * @param composite - parent object in which to place widgets
	 */
	private void traceEnableBlock(Composite composite) {

		// This group is created first, so it appears at the top of the dialog.
		this.traceEnableBlock = new EventBlock(configureETM.getTraceEnable());
		this.traceEnableBlock.create(composite, "Trace enable condition");
	}

	/**
	 * Update trace enable block
	 */
	private void traceEnableBlockRefresh() {
		this.traceEnableBlock.setEvent(configureETM.getTraceEnable());
	}

	/**
	 * Create the counters block
	 * 
	 * @param composite - parent object in which to place widgets
	 */
	private void counterBlock(Composite composite) {

		// With no counters, no group is created and countReload stays null. doValidation relies on
		// that null to skip counter checks.
		if (configureETM.getNumberOfCounters() == 0)
			return;

		ETMCounter[] counters = configureETM.getCounters();

		Group group = new Group(composite, SWT.NONE);
		group.setText("Counters");
		group.setLayout(new GridLayout(2, false));

		// Holds one reload field per counter, in the same order as getCounters. doValidation and
		// updateCounters pair them by index.
		countReload = new Text[counters.length];

		String labels[] = {
				"", "Reload value"
		};

		for (int i=0; i < labels.length; i++) {
			Label label = new Label(group, SWT.NONE);

			label.setText(labels[i]);
			label.setLayoutData(
					new GridData(SWT.LEFT, SWT.CENTER, false, false));
		}

		for (int i=0; i < counters.length; i++) {

			new Label(group, SWT.NONE).setText(
					counters[i].getCounterID().toString());

			this.countReload[i] = new Text(group, SWT.BORDER);
			// The reload value is shown as hex without padding, for example 255 as 0xff.
			this.countReload[i].setText(
					String.format("0x%x", counters[i].getReloadValue()));

			// Measure the gridSize to use as a minimum for the grid entries
			GC gc = new GC(this.countReload[i]);
			Point gridSize = gc.textExtent("0x00000000");
			gc.dispose();

			GridData gridData = 
					new GridData(SWT.LEFT, SWT.CENTER, true, false);
			gridData.widthHint = gridSize.x;
			this.countReload[i].setLayoutData(gridData);

			// Every keystroke revalidates the dialog, so bad reload text disables OK immediately.
			this.countReload[i].addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					doValidation();					
				}				
			});
		}
	}

	/**
	 * Update counters block
	 */
	private void counterBlockRefresh() {

		// Assumes the loaded ETM has the same number of counters as the one used to build the
		// fields.
		if (configureETM.getNumberOfCounters() == 0)
			return;

		ETMCounter[] counters = configureETM.getCounters();

		for (int i=0; i < counters.length; i++) {
			this.countReload[i].setText(
					String.format("0x%x", counters[i].getReloadValue()));

		}
	}

	/**
	 * Update the counters from the dialog.
	 * This should only be called once validation is complete.
	 */
	private void updateCounters() {

		if (configureETM.getNumberOfCounters() == 0)
			return;

		ETMCounter[] counters = configureETM.getCounters();

		for (int i=0; i < counters.length; i++) {
			// Integer.decode accepts 0x, # and leading-0 octal as well as decimal, so "0x100"
			// becomes 256. It throws NumberFormatException on text that validation would reject,
			// which is why this method runs only after doValidation succeeds.
			counters[i].setReloadValue(
					Integer.decode(this.countReload[i].getText())); 
		}
	}

	/**
	 * Create the trigger position block
	 * 
	 * @param composite
	 */
	private void triggerCounter(Composite composite) {

		Group group = new Group(composite, SWT.NONE);
		group.setText("Trigger Position in trace");
		// The three columns are words before, the scale, and words after. The info label below
		// spans all three.
		group.setLayout(new GridLayout(3, false));

		String labels[] = {
				"Words before trigger", "Trigger position", 
				"words after trigger"
		};

		for (int i=0; i < labels.length; i++) {
			Label label = new Label(group, SWT.NONE);

			label.setText(labels[i]);
			label.setLayoutData(
					new GridData(SWT.LEFT, SWT.CENTER, false, false));
		}

		// The scale runs from 0 to the ETB RAM depth, so its selection counts words before the
		// trigger.
		final int maxVal = configureETM.getFeatures().getEtbFeatures().getRamDepth();

		final Label before = new Label(group, SWT.NONE);
		GC gc = new GC(before);
		// The space is measured for the largest possible number plus two spaces, so the before and
		// after labels never need resizing.
		final Point pt = gc.textExtent(Integer.toString(maxVal) + "  ");
		gc.dispose();
		before.setText("");
		before.setSize(pt);
		before.setToolTipText("The number of words stored in the ETB before the trigger");

		String infoToolTip = 
				"The number of writes to the ETB after the trigger condition occurs."
				+ "\n\nEnter 0 to ignore trigger." 
				+ "\n\nmin: 0, max: " + configureETM.getFeatures().getEtbFeatures().getRamDepth()
				+ "\nPick your own value or choose a default by pressing either Before, Center, or After.";

		trigCountScale = new Scale(group, SWT.NONE);

		// endBuffer is 0.5% of the depth but at least 5. A depth of 512 gives 5, and 4096 gives
		// 20, since 20.48 is truncated.
		double dEndBuffer = 0.005 * maxVal;
		final int endBuffer = (int)((dEndBuffer < 5) ? 5 : dEndBuffer);

		trigCountScale.setMaximum(maxVal);
		trigCountScale.setMinimum(0);
		// Page steps are a twentieth of the depth, for example 204 for 4096.
		trigCountScale.setPageIncrement(maxVal/20);
		// Starts at 0 before the listener exists. The stored position is applied after the
		// listener is attached.
		trigCountScale.setSelection(0);
		GridData scaleGridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		scaleGridData.widthHint = 400;
		trigCountScale.setLayoutData(scaleGridData);
		trigCountScale.setToolTipText(infoToolTip);

		final Label after = new Label(group, SWT.NONE );
		after.setText("");
		after.setSize(pt);
		after.setToolTipText("The number of writes to the ETB after the trigger condition occurs.");

		final Label info = new Label(group, SWT.NONE);
		info.setText("");
		String infoMessage = 
				"The buffer will contain some trace before the trigger and the majority after the trigger." + 
						"\nIt can be useful to include a small amount of trace data after the trigger condition.";

		gc = new GC(info);
		// The size is measured from the longest default message and reapplied on every update so
		// the layout does not shift.
		final Point msgSize = gc.textExtent(infoMessage);
		gc.dispose();
		info.setSize(msgSize);

		GridData infoGridData = new GridData(SWT.LEFT, SWT.CENTER, true, false, 3, 1);
		infoGridData.widthHint = msgSize.x;
		infoGridData.heightHint = msgSize.y + 4;

		info.setLayoutData(infoGridData);

		trigCounterSelectionListener = new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				// Example with depth 1024: a selection of 24 gives 1000 words after. A selection
				// of 3, which is below endBuffer 5, adds the hint about including trace before the
				// trigger.
				int beforeVal = trigCountScale.getSelection();
				int afterVal = maxVal - beforeVal;
				String msgAddon = "";
				if (beforeVal == maxVal) {
					msgAddon = "";
				} else if (beforeVal < endBuffer) {
					msgAddon = "\nIt can be useful to include some trace before to help with synchronization.";
				} else if (beforeVal > (maxVal - endBuffer)) {
					msgAddon = "\nIt can be useful to include a small amount of trace data after the trigger condition.";
				}

				String positionMessage;
				String infoMessage = "";

				// The text is chosen by thirds of the depth. With 1024, selections below 341 say
				// most trace is after, selections below 682 say centered, and anything below 1024
				// says mostly before.
				if (beforeVal < (maxVal/3)) {
					positionMessage = "The buffer will contain some trace before the trigger and the majority after the trigger."; 
				} else if (beforeVal < ((2*maxVal)/3)) {
					positionMessage = "The trace will be centered on the trigger."; 
				} else if (beforeVal < maxVal) {
					positionMessage = "The buffer will mostly contain trace from before the trigger and some after the trigger."; 
				} else {
					// A full selection makes the trigger counter 0, which the tooltip describes as
					// ignoring the trigger.
					positionMessage = "The trigger will be ignored and the ETB will be treated as a circular buffer."; 					
				}
				infoMessage = positionMessage + msgAddon;

				info.setText(infoMessage);

				info.setSize(msgSize);
				after.setText(Integer.toString(afterVal));
				after.setSize(pt);
				before.setText(Integer.toString(beforeVal));
				before.setSize(pt);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {			
			}};

		trigCountScale.addSelectionListener(trigCounterSelectionListener);

		// The trigger counter is converted to words before. For example, a counter of 1000 with
		// depth 1024 puts the scale at 24.
		trigCountScale.setSelection(maxVal - configureETM.getETBconfig().getTriggerCounter());

		// SWT's setSelection does not notify selection listeners, so the listener is invoked by
		// hand. The listener ignores its event argument, so null is acceptable here.
		trigCounterSelectionListener.widgetSelected(null); // update	
	}

	/**
	 * Update trigger position block
	 */
	private void triggerCounterRefresh() {

		// Uses the same inverse mapping as triggerCounter: the scale maximum minus the loaded
		// trigger counter.
		this.trigCountScale.setSelection(
				trigCountScale.getMaximum() - 
				configureETM.getETBconfig().getTriggerCounter());

		if (this.trigCounterSelectionListener != null)
			this.trigCounterSelectionListener.widgetSelected(null); // update
	}

	/**
	 * Create main settings block
	 * @param composite - parent object in which to place widgets
	 */
	private void mainSettingsBlock(Composite composite) {

		Group group = new Group(composite, SWT.NONE);
		group.setText("Settings");
		// The three checkboxes sit in four equal-width columns.
		group.setLayout(new GridLayout(4, true));

		allBranches = new Button(group, SWT.CHECK);
		allBranches.setText("Output all branches");
		allBranches.setToolTipText(
				"When set all branch addresses are output, even if the branch "
				+"was because of a direct branch instruction. Setting this bit "
				+"enables reconstruction of the program flow without having "
				+"access to the memory image of the code being executed."
				+"\n\nWhen this is enabled, more trace data is generated, and "
				+"this may affect the performance of the trace system. "
				+"Information about the execution of a branch is traced "
				+"regardless of the state of this bit.");
		allBranches.setSelection(configureETM.isTraceAllBranches());

		debugRequest = new Button(group, SWT.CHECK);
		debugRequest.setText("Debug Request");
		debugRequest.setToolTipText(
				"When this is enabled and the trigger event occurs, "
				+ "the DBGRQ output is asserted until DBGACK is observed. "
				+ "This enables the ARM processor to be forced into Debug state.");
		debugRequest.setSelection(configureETM.isDebugRequest());

		// When debug request is disabled in the hardware, the box is greyed but still shows, and
		// saves, the configured value.
		if (configureETM.getFeatures().etmSupports(ETM_FEATURES.DEBUG_REQUEST_DISABLED)) 
			debugRequest.setEnabled(false);

		timestamp = new Button(group, SWT.CHECK);
		timestamp.setText("Timestamps");
		timestamp.setToolTipText("Enable timestamping");
		timestamp.setSelection(configureETM.isTimestamp());

		// The timestamp checkbox stays visible but is disabled when timestamping is not
		// implemented. updateMiscSettings still stores its selection.
		if (!configureETM.getFeatures().etmSupports(ETM_FEATURES.TIMESTAMPING_IMPLEMENTED)) 
			timestamp.setEnabled(false);
	}

	/**
	 * Update main settings block.
	 */
	private void mainSettingsRefresh() {
		this.allBranches.setSelection(configureETM.isTraceAllBranches());
		this.debugRequest.setSelection(configureETM.isDebugRequest());
		this.timestamp.setSelection(configureETM.isTimestamp());
	}

	/**
	 * Create a block related to stalling
	 * @param composite - parent object in which to place widgets
	 */
	protected void stallBlock(Composite composite) {

		// Stalling controls are built only for an ETM with FIFOFULL. Otherwise stall and
		// stallLevel stay null.
		if (configureETM.getFeatures().etmSupports(ETM_FEATURES.HAS_FIFOFULL)) {

			Group group = new Group(composite, SWT.NONE);
			group.setText("Stalling");
			group.setLayout(new GridLayout(4, false));

			stall = new Button(group, SWT.CHECK);
			stall.setText("Stall processor");
			stall.setToolTipText("The FIFOFULL output can be used to stall the "
					+ "processor to prevent overflow. The FIFOFULL output is "
					+ "only enabled when the stall processor bit is set to 1. When the bit is 0 "
					+ "the FIFOFULL output remains LOW at all times and the "
					+ "FIFO overflows if there are too many trace packets. "
					+ "Trace resumes without corruption once the FIFO has "
					+ "drained, if overflow does occur.");
			stall.setSelection(configureETM.isStall());

			Label stallLabel = new Label(group, SWT.NONE);
			stallLabel.setText("Stall level");
			final String tooltip = 
					"The number of free bytes in the ETM FIFO at which to request that the processor stalls";
			stallLabel.setToolTipText(tooltip);

			stallLevel = new Scale(group, SWT.NONE);
			stallLevel.setMinimum(0);
			// The scale's maximum is the ETM FIFO depth, so the selection is a count of free bytes
			// from 0 to that depth.
			stallLevel.setMaximum(configureETM.getFeatures().etmCount(ETM_COUNTS.FIFO_DEPTH));
			stallLevel.setIncrement(1);
			stallLevel.setPageIncrement(4);
			GridData stallGridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			stallGridData.widthHint = 300;
			stallLevel.setLayoutData(stallGridData);
			stallLevel.setToolTipText(tooltip);

			final Label info = new Label(group, SWT.NONE);			
			// The label is sized from the maximum value plus padding, so any smaller value fits
			// without relayout.
			String infoData = Integer.toString(stallLevel.getMaximum()) + " bytes    ";
			GC gc = new GC(info);
			final Point textSize = gc.textExtent(infoData);
			gc.dispose();

			info.setText(infoData);
			info.setSize(textSize);

			stallLevelSelectionListener = new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					int selection = stallLevel.getSelection();

					String infoMessage = Integer.toString(selection) + " bytes";
					info.setText(infoMessage);
					info.setSize(textSize);
				}
				public void widgetDefaultSelected(SelectionEvent e) {			
				}};

			stallLevel.addSelectionListener(stallLevelSelectionListener);
			// As with the trigger scale, a programmatic selection fires no event, so the listener
			// is called directly to show the byte count.
			stallLevel.setSelection(configureETM.getStallLevel());
			stallLevelSelectionListener.widgetSelected(null);
		}
	}

	/**
	 * Refresh the stall block
	 */
	protected void stallBlockRefresh() {

		if (configureETM.getFeatures().etmSupports(ETM_FEATURES.HAS_FIFOFULL)) {

			stall.setSelection(configureETM.isStall());

			stallLevel.setSelection(configureETM.getStallLevel());
			if (this.stallLevelSelectionListener != null)
				this.stallLevelSelectionListener.widgetSelected(null);
		}
	}

	/**
	 * Find a resource in the list of resources.
	 * 
	 * @param resource - the resource identifier to match
	 * 
	 * @return the index of the given resource identifier, or resources.length if 
	 * not found (as it caters for an additional entry for "(none)"
	 */
	private int matchResource(ResourceIdentifier resource) {

		// Uses equals on each supported resource. A null or unknown resource finds no match and
		// falls through to the "(none)" index.
		for (int i=0; i < resources.length; i++)
			if (resources[i].equals(resource))
				return i;

		return resources.length;
	}

	/**
	 * Get the range string for the data match address.
	 * 
	 * @param dwt - the corresponding DWT
	 * 
	 * @return the range string
	 */
	private String getRangeString(int dwt) {

		StringBuffer rangeString = new StringBuffer();

		// getNumber yields null for text it cannot parse, and this method then shows a placeholder
		// range. maskVal comes from an int, so it is never null.
		Integer addressValue = getNumber(this.dwtCompareAddressText[dwt].getText());
		Integer maskVal = this.dwtCompareMaskSpinner[dwt].getSelection();

		if ((addressValue != null) && (maskVal != null)) {

			int mask;
			// Masks above 31 bits use all ones, because Java takes int shift counts modulo 32 and
			// 1 << 32 would give 1.
			if (maskVal > 31) 
				mask = 0xffffffff;
			else
				mask = (1 << maskVal) - 1;

			// Example: address 0x20001234 with mask size 8 gives mask 0xff and the range
			// 0x20001200 - 0x200012ff.
			int minAddress = addressValue & (~mask);
			int maxAddress = addressValue | (mask);

			rangeString.append(String.format("0x%08x", minAddress));
			rangeString.append(" - ");
			rangeString.append(String.format("0x%08x", maxAddress));
		} else {
			rangeString.append("0xXXXXXXXX - 0xXXXXXXXX");
		}

		return rangeString.toString();
	}

	/**
	 * Get the list of ETM dialog data
	 * 
	 * @return an empty array - there is no ETM dialog data.
	 */
	private GadgetData[] getDialogData() {
		return new GadgetData[0];
	}

	/**
	 * Redraw the range labels for the current comparator settings.
	 */
	private void refreshRangeLabels() {
		for (int dwt=0; dwt < numDwtComparators ; dwt++) {
			// Writes into dwtCompareLabel, which by now refers to each row's range label, not its
			// number label.
			this.dwtCompareLabel[dwt].setText(getRangeString(dwt));
		}
	}

	/**
	 * Validate and store current dialog settings to the configuration state.
	 */
	@Override
	protected void okPressed() {

		// If validation fails the dialog stays open and nothing is written to the configuration.
		if (!this.doValidation())
			return;

		// The configuration must be written before super.okPressed closes the dialog and disposes
		// the widgets.
		this.updateConfig();

		/*
		 * Call super okPressed to close the dialog
		 */
		super.okPressed();		
	}

	/**
	 * Update the data held in the configure object.
	 */
	@Override
	protected void updateConfig() {

		// The groups are written one by one into configureETM. updateCounters parses text with
		// Integer.decode, so this relies on validation having passed.
		this.updateTraceEnableConfig();
		this.updateDWTConfig();
		this.updateTriggerConfig();
		this.updateStallBlock();
		this.updateMiscSettings();
		this.updateCounters();

		// Only written when the timestamp group exists, which mirrors the feature test used when
		// creating it.
		if (this.timestampBlock != null) {
			configureETM.setTimestampEvent(this.timestampBlock.updateEventConfig());
		}
	}

	/**
	 * Update trigger configuration
	 */
	private void updateTriggerConfig() {
		configureETM.setTrigger(this.triggerBlock.updateEventConfig());
		// Inverse of the scale mapping. With depth 1024 and a selection of 24, the stored trigger
		// counter is 1000.
		configureETM.getETBconfig().setTriggerCounter(
				this.trigCountScale.getMaximum() - this.trigCountScale.getSelection());
	}

	/**
	 * Update trace enable configuration
	 */
	private void updateTraceEnableConfig() {
		configureETM.setTraceEnable(this.traceEnableBlock.updateEventConfig());
	}

	/**
	 * Update DWT configuration
	 */
	private void updateDWTConfig() {	

		for (int dwt=0; dwt < numDwtComparators ; dwt++) {

			Integer addressValue = 
					getNumber(this.dwtCompareAddressText[dwt].getText());

			// Unparsable address text is stored as 0 rather than rejected. Address validation
			// allows the full int range.
			if (addressValue == null) 
				addressValue = 0;

			int maskSize = this.dwtCompareMaskSpinner[dwt].getSelection();

			// The type combo's index selects from the same per-comparator function list used to
			// fill the combo.
			DwtAddressCompFunctions dwtFunction = 
					configureETM.getFeatures().getDwtFeatures().getFunctions(dwt)
						[this.dwtType[dwt].getSelectionIndex()];

			DwtComparator compConfig;
			// When data comparison is supported we have additional entries
			// that need additional parts of the constructor to set them up
			if (this.dwtDataValSize[dwt] != null) {
			// Size and links come straight from the combo indexes: size 0 to 2, and links as
			// 0-based comparator indexes.
			compConfig = 
					new DwtComparator(dwt + 1, addressValue, maskSize, dwtFunction,
							this.dwtDataValSize[dwt].getSelectionIndex(),
							this.dwtLinkAddress0[dwt].getSelectionIndex(),
							this.dwtLinkAddress1[dwt].getSelectionIndex());
			} else {
			// Without data value support, the size is 2, which is the Word index in the size
			// combo, and both links point at this comparator's own 0-based index. For example,
			// comparator 3 gets links 2 and 2.
			compConfig = 
					new DwtComparator(dwt + 1, addressValue, maskSize, dwtFunction, 2, dwt, dwt);				
			}
			
			compConfig.setEnableStart(this.dwtStartCheck[dwt].getSelection());
			compConfig.setEnableStop(this.dwtStopCheck[dwt].getSelection());

			// A new DwtComparator object replaces the stored one, identified by its 1-based
			// number.
			configureETM.setDwtComparator(compConfig);
		}
	}

	/**
	 * Update miscellaneous settings configuration
	 */
	private void updateMiscSettings() {
		configureETM.setTraceAllBranches(this.allBranches.getSelection());
		configureETM.setDebugRequest(this.debugRequest.getSelection());
		configureETM.setTimestamp(this.timestamp.getSelection());
	}

	/**
	 * Update stall block
	 */
	protected void updateStallBlock() {

		// The same feature check as stallBlock guarantees stall and stallLevel exist before they
		// are read.
		if (configureETM.getFeatures().etmSupports(ETM_FEATURES.HAS_FIFOFULL)) {
			configureETM.setStall(stall.getSelection());
			configureETM.setStallLevel(stallLevel.getSelection());
		}
	}

	/**
	 * Do validation of the current configuration settings, and output 
	 * appropriate messages to the GUI.
	 * 
	 * @return whether to enable dialog Ok button
	 */
	@Override
	protected boolean doValidation() {

		// Collects one line per problem, each prefixed by its source, into a single error message
		// for the dialog header.
		StringBuffer message = new StringBuffer();

		// Groups that were not created, such as the timestamp group without the feature, are
		// skipped.
		if (this.timestampBlock != null)
			this.timestampBlock.validate(message);

		if (this.triggerBlock != null)
			this.triggerBlock.validate(message);

		if (this.traceEnableBlock != null)
			this.traceEnableBlock.validate(message);

		// countReload is null when the ETM has no counters. Otherwise it pairs index by index with
		// getCounters.
		if (this.countReload != null) {
			ETMCounter[] counters = configureETM.getCounters();

			for (int i=0; i < this.countReload.length; i++) {

				// validateText returns null when the text is acceptable, and otherwise returns an
				// error string for the counter's minimum-to-maximum range.
				String localMessage = validateText(
						this.countReload[i], 
						counters[i].getMinimum(), counters[i].getMaximum());
				if (localMessage != null) {
					if (message.length() > 0) 
						message.append('\n');
					message.append("Counter ");
					message.append(i + 1);
					message.append(" : ");
					message.append(localMessage);
				}
			}
		}

		if (this.dwtCompareAddressText != null) {

			for (int i=0; i < this.dwtCompareAddressText.length; i++) {

				// Any 32-bit value is accepted as an address, so this mainly catches text that is
				// not a number.
				String localMessage = 
						validateText(this.dwtCompareAddressText[i], 
								Integer.MIN_VALUE, Integer.MAX_VALUE);
				if (localMessage != null) {
					if (message.length() > 0) 
						message.append('\n');
					message.append("DWT Comparator ");
					message.append(i + 1);
					message.append(" : ");
					message.append(localMessage);
				}
			}
		}

		if (message.length() > 0) {
			setMessage(message.toString(), IMessageProvider.ERROR);

			// Buttons are toggled only when OK exists and is enabled, so calls made before the
			// button bar exists, or repeated calls, do nothing. Save is switched together with OK.
			if ((this.getButton(Dialog.OK) != null) &&
					(this.getButton(Dialog.OK).getEnabled())) {
				this.getButton(Dialog.OK).setEnabled(false);
				this.getButton(SAVE_ID).setEnabled(false);
			}
			return false;
		}

		// A null message clears any earlier error text.
		this.setMessage(null, IMessageProvider.ERROR);

		if ((this.getButton(Dialog.OK) != null) &&
				(!this.getButton(Dialog.OK).getEnabled())) {
			this.getButton(Dialog.OK).setEnabled(true);
			this.getButton(SAVE_ID).setEnabled(true);
		}

		return true;
	}

	/**
	 * Return whether the configuration is able to do load and 
	 * save of configuration data.
	 * 
	 * @return true if load/save of configuration data is supported
	 */
	@Override
	protected boolean isLoadSaveSupported() {
		// Always returns true, so ConfigDialog treats this dialog as supporting load and save.
		return true;
	}

	/**
	 * An inner class to deal with an event block
	 *
	 */
	protected class EventBlock {

		/**
		 * Item order in eventFunc must match the ResBooleanFunction ordinals, because ordinal()
		 * and values()[index] convert in both directions.
		 */
		Combo eventFunc;
		Combo eventResourceA;
		Combo eventResourceB;

		/**
		 * Holds the event most recently built from the widgets. updateEventConfig replaces it each
		 * time it runs.
		 */
		ETMEvent etmEvent;

		String fTitle;

		/**
		 * Create an event block
		 * 
		 * @param event
		 */
		public EventBlock(ETMEvent event) {
			// The event may be null. create and setEvent substitute a default in that case.
			this.etmEvent = event;
		}

		/**
		 * Create the widgets of an event block
		 * 
		 * @param composite
		 * @param eventTitle
		 */
		public void create(Composite composite, String eventTitle) {

			this.fTitle = eventTitle;

			// A missing event becomes function A on the first supported resource, with no B
			// resource. This assumes at least one resource is supported.
			if (etmEvent == null) {
				etmEvent = 
						new ETMEvent(ResBooleanFunction.A, 
								configureETM.getSupportedResources()[0], null);
			}

			Group group = new Group(composite, SWT.NONE);
			group.setText(eventTitle);
			group.setLayout(new GridLayout(3, false));

			String labels[] = { "Function", "A", "B" };

			for (int i=0; i < labels.length; i++) {
				Label label = new Label(group, SWT.NONE);

				label.setText(labels[i]);
				label.setLayoutData(
						new GridData(SWT.LEFT, SWT.CENTER, false, false));
			}

			eventFunc = new Combo(group, SWT.READ_ONLY);
			// Eight items, whose positions must match the ResBooleanFunction ordinals.
			eventFunc.setItems(new String[] { 
					"A", "NOT A", "A AND B", 
					"(NOT A) AND B ", "(NOT A) AND (NOT B)", 
					"A OR B",
					"(NOT A) OR B", "(NOT A) OR (NOT B)" 			
			});
			ResBooleanFunction function = etmEvent.getFunction();
			eventFunc.select(function.ordinal());
			eventFunc.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					doValidation();					
				}				
			});

			eventResourceA = new Combo(group, SWT.READ_ONLY);
			// Both resource combos share resourceStrings, whose last item "(none)" maps to a null
			// resource.
			eventResourceA.setItems(resourceStrings);
			// matchResource turns the stored resource into an item index, falling back to
			// "(none)".
			eventResourceA.select(matchResource(etmEvent.getResA()));
			eventResourceA.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					doValidation();					
				}				
			});

			eventResourceB = new Combo(group, SWT.READ_ONLY);
			eventResourceB.setItems(resourceStrings);
			eventResourceB.select(matchResource(etmEvent.getResB()));
			eventResourceB.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					doValidation();					
				}				
			});
		}

		/**
		 * Update the event configuration
		 * 
		 * @return the updated etm event
		 */
		public ETMEvent updateEventConfig() {

			// The selected index is converted straight to the enum constant at that ordinal.
			ResBooleanFunction function = ResBooleanFunction.values()[eventFunc.getSelectionIndex()];

			ResourceIdentifier resA = null;
			ResourceIdentifier resB = null;

			// Indexes below resources.length are real resources. The "(none)" index leaves the
			// resource null.
			if (eventResourceA.getSelectionIndex() < resources.length)
				resA = configureETM.getSupportedResources()[eventResourceA.getSelectionIndex()];

			if (eventResourceB.getSelectionIndex() < resources.length)
				resB = configureETM.getSupportedResources()[eventResourceB.getSelectionIndex()];

			etmEvent = new ETMEvent(function, resA, resB);

			return etmEvent;
		}

		/**
		 * Set the event in the configuration block
		 * 
		 * @param event
		 */
		public void setEvent(ETMEvent event) {

			// Uses the same default as create when the loaded configuration has no event.
			if (event == null) {
				event = 
						new ETMEvent(ResBooleanFunction.A, 
								configureETM.getSupportedResources()[0], null);
			}

			ResBooleanFunction function = event.getFunction();

			eventFunc.select(function.ordinal());
			eventResourceA.select(matchResource(event.getResA()));
			eventResourceB.select(matchResource(event.getResB()));

			// Rebuilds etmEvent from the widgets so it matches what is now shown.
			this.updateEventConfig();
		}

		/**
		 * Validate event configuration
		 * 
		 * @param message - buffer to write validation message to
		 * @return validation message
		 */
		public String validate(StringBuffer message) {

			String result = null;
			try {
				// Rebuilds the event from the widgets and asks for its encoded form. Invalid
				// combinations surface as either of the two exceptions caught below.
				this.updateEventConfig();
				etmEvent.getEvent();
			} catch (IllegalArgumentException e) {
				result = e.getMessage();
			} catch (NullPointerException e) {
				result = e.getMessage();
			}

			if (result != null) {
				if (message.length() > 0)
					message.append('\n');
				// Each error is prefixed with the group title, for example "Trigger condition : "
				// followed by the exception text.
				message.append(this.fTitle);
				message.append(" : ");
				message.append(result);
			}

			return result;
		}
	}


	/*
	 * Address and mask modification listener
	 */
	ModifyListener addressTextModifyListener = 
			new ModifyListener() {
		// Shared by every address text and mask spinner. It redraws all range labels, not just the
		// edited one, and then revalidates the dialog.
		public void modifyText(ModifyEvent event) {
			refreshRangeLabels();
			doValidation();
		}				
	};

}
