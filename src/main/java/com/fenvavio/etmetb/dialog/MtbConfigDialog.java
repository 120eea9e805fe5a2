/*
 * Builds the MTB trace configuration dialog, with its main enable settings, pointer and watermark
 * blocks, and one row of watchpoint (DWT) comparator widgets per comparator the feature check
 * reports. The constructor reads the MTB and DWT models from the configurer, and createDialogArea
 * builds the widgets from that model state. refreshDialogControls reloads the widgets from the
 * model, and updateConfig writes widget state back into the model. Address and mask edits
 * recompute the range labels and rerun validation, which blocks OK while any comparator address
 * fails to parse as a 32-bit value. The widget arrays are all sized to numDwtComparators and
 * indexed from 0, while the DwtComparator objects are fetched and stored with 1-based numbers.
 */
package com.fenvavio.etmetb.dialog;

import com.fenvavio.etmetb.Activator;
import com.fenvavio.etmetb.configure.DwtComparator;
import com.fenvavio.etmetb.configure.DwtFeatureCheck;
import com.fenvavio.etmetb.configure.MtbTraceConfigurer;
import com.fenvavio.etmetb.configure.TraceConfigurer;
import com.fenvavio.etmetb.configure.coresight.MtbCoreSightComponent;
import com.fenvavio.etmetb.configure.coresight.MtbDwtCoreSightComponent;
import com.fenvavio.etmetb.constants.dwt.DwtAddressCompFunctions;
import com.fenvavio.etmetb.dialog.mtb.MtbPointer;
import com.fenvavio.etmetb.dialog.mtb.MtbWatermark;
import com.fenvavio.utils.dialogs.GadgetData;
import com.fenvavio.utils.general.Reporter;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Only MtbTraceConfigurer is accepted, so an MtbCtsConfigDialog or other configurer type fails
 * here with IllegalArgumentException.
 */
public class MtbConfigDialog extends ConfigDialog {
	
	// Model information
	private MtbCoreSightComponent mtb;
	/**
	 * DWT model whose feature check supplies the comparator count, per-comparator function lists
	 * and mask limits.
	 */
	private MtbDwtCoreSightComponent mtbDwt;

	private DwtFeatureCheck dwtFeatureCheck;
	/**
	 * Fixed when the dialog is constructed; sizes every per-comparator widget array and bounds
	 * every loop over them.
	 */
	private int numDwtComparators;
	
	// settings : enable checkbox DWT comparator settings
	Combo[] dwtType;
	/**
	 * Start and stop radios for one comparator share a parent, so exactly one is selected; the
	 * stop state is always derived as the inverse of the start radio.
	 */
	Button[] dwtStartCheck;
	Button[] dwtStopCheck;
	/**
	 * After dwtBlock runs, each entry refers to the range label (address span), not the comparator
	 * number label, because the slot is reassigned during row construction.
	 */
	Label[] dwtCompareLabel;
	Text[] dwtCompareAddressText;
	Spinner[] dwtCompareMaskSpinner;
	Combo[] dwtDataValSize;
	/**
	 * A single field; when several comparators support data comparison, it ends up referring to
	 * the link checkbox of the last such row built.
	 */
	Button linkCheck;
	Button mtbEnableButton;
	Button tstartEnableButton;
	Button tstopEnableButton;
	
	// Pointer and watermark blocks
	MtbPointer mtbPointer;
	MtbWatermark mtbWatermark;
	
	public MtbConfigDialog(Shell parentShell, String title, String message, TraceConfigurer config) 
	throws Exception {
		super(parentShell, title, message, config);
		if (!(config instanceof MtbTraceConfigurer))
			throw new IllegalArgumentException("The passed TraceConfigurer does not support Mtb");

		// Store the Dialog data, e.g. Image, Gadget information... 
		setData(getDialogData());
		
		// Get the model objects
		mtb = config.getFeatures().getMtbCoreSightComponent();
		// The MTB model is refreshed before any widget reads it, so the dialog opens with current
		// values.
		mtb.refresh();
		mtbDwt = config.getFeatures().getMtbDwtCoreSightComponent();
		dwtFeatureCheck =mtbDwt.getDwtFeatureCheck();
		// Read once here; widgets built later rely on this count matching the comparators the
		// feature check can return.
		numDwtComparators = dwtFeatureCheck.getNumComparators();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite top = (Composite)super.createDialogArea(parent);
		top.setLayout(new GridLayout(1,false));
		
		// Add the main settings block
		mainSettingsBlock(top);
		
		// Add the Pointer and watermark blocks
		mtbPointer = new MtbPointer(top, "Pointer", mtb);
		// The watermark block receives the pointer block, and the pointer is then given the
		// watermark, so setWatermark must follow the watermark's construction.
		mtbWatermark = new MtbWatermark(top, "Watermark", mtb, mtbPointer);
		mtbPointer.setWatermark(mtbWatermark);
		
		// Add the DWT block
		dwtBlock(top);
		
		// Do initial validation
		doValidation();

		// doValidation runs only after dwtBlock, so the address text array is populated for the
		// first check.
		return top;
	}

	@Override
	protected void refreshDialogControls() {
		// Reloads every control from the model without touching the pointer or watermark blocks.
		mainSettingsRefresh();
		dwtBlockRefresh();
	}

	private void dwtBlock(Composite parent) {
		Group dwtGroup = new Group(parent, SWT.NONE);
		dwtType = new Combo[numDwtComparators];
		dwtStartCheck = new Button[numDwtComparators];
		dwtStopCheck = new Button[numDwtComparators];
		dwtCompareLabel = new Label[numDwtComparators];
		dwtCompareAddressText = new Text[numDwtComparators];
		dwtCompareMaskSpinner = new Spinner[numDwtComparators];
		dwtDataValSize = new Combo[numDwtComparators];

		// Seven columns: number, start and stop (two cells), then function, address, range label
		// and mask, matching the headers below.
		dwtGroup.setLayout(new GridLayout(7, false));
		dwtGroup.setText("Watchpoint comparators");
		String[] columnHeaders = { "",  "Start", "Stop", "Comparator", "Match Value", "range", "Mask Size"};
		for (int col=0; col<columnHeaders.length; col++) {
			Label l= new Label(dwtGroup, SWT.NONE);
			l.setText(columnHeaders[col]);
			l.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		}
		
		for (int i=0; i<numDwtComparators; i++) {
			// Comparators are numbered from 1 in the model, hence i+1, while getFunctions and
			// getFunctionNames take the 0-based index.
			DwtComparator comp = dwtFeatureCheck.getComp(i+1);
			// Comparator label
			dwtCompareLabel[i] = new Label(dwtGroup, SWT.NONE);
			// This number label keeps its text, but its array slot is overwritten below by the
			// range label.
			dwtCompareLabel[i].setText(""+(i+1));
			dwtCompareLabel[i].setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
			
			// Start & Stop comparator checkboxes
			Composite startAndStopGroup = new Composite(dwtGroup, SWT.NONE);
			startAndStopGroup.setLayout(new GridLayout(2, false));
			startAndStopGroup.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false,2,1));
			dwtStartCheck[i] = new Button(startAndStopGroup, SWT.RADIO);
			dwtStartCheck[i].setText("");
			dwtStartCheck[i].setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
			dwtStartCheck[i].setSelection(comp.isEnableStart());
			dwtStartCheck[i].setToolTipText("Select to send the TSTART signal when this comparator matches.\nBe sure to also check \"Enable on Start Signal\" to affect the MTB");
			dwtStopCheck[i] = new Button(startAndStopGroup, SWT.RADIO);
			dwtStopCheck[i].setText("");
			dwtStopCheck[i].setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
			dwtStopCheck[i].setSelection(!comp.isEnableStart());
			dwtStopCheck[i].setToolTipText("Select to send the TSTOP signal when this comparator matches.\nBe sure to also check \"Enable on Stop Signal\" to affect the MTB");
			
			// Without data comparison the four controls sit directly in the seven-column grid;
			// otherwise they go into a nested four-column group spanning those cells, leaving room
			// for a second row of data controls.
			Composite keepWithLabel = dwtGroup;
			// Group data into a single cell where needed
			if (dwtFeatureCheck.isDataComparisonSupported(i+1))  {
				keepWithLabel = new Group(dwtGroup, SWT.NONE);
				keepWithLabel.setLayout(new GridLayout(4, false));
				keepWithLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, false, false,4,1));
			}
			
			// Init function comboBox
			dwtType[i] = new Combo(keepWithLabel, SWT.READ_ONLY);
			dwtType[i].setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
			// The combo items come from getFunctionNames(i), and its selection index is later used
			// to index getFunctions(i), so both arrays must list functions in the same order.
			dwtType[i].setItems(dwtFeatureCheck.getFunctionNames(i));
			dwtType[i].select(comp.getFunction().matchInList(dwtFeatureCheck.getFunctions(i)));
			
			// A final copy of the loop index is captured by the listener so each combo updates its
			// own row.
			final int comparatorIndex = i;
			dwtType[i].addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					dwtBlockEnableWidgets(comparatorIndex);
				}
			});

			// Address text box
			dwtCompareAddressText[i] = new Text(keepWithLabel, SWT.BORDER);
			dwtCompareAddressText[i].setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
			// Shown as eight hex digits, e.g. a value of 0x1234 displays as 0x00001234.
			dwtCompareAddressText[i].setText(String.format("0x%08x", comp.getCompValue()));
			// The listener is attached after the initial setText, so building the row does not
			// trigger range refresh or validation.
			dwtCompareAddressText[i].addModifyListener(addressTextModifyListener);

			// DWT range label
			dwtCompareLabel[i] = new Label(keepWithLabel, SWT.NONE);
			
			// Number of low bits masked
			dwtCompareMaskSpinner[i] = new Spinner(keepWithLabel, SWT.BORDER);
			dwtCompareMaskSpinner[i].setMinimum(0);
			// The upper limit comes from the feature check for this comparator, so the spinner
			// cannot exceed the supported number of masked low bits.
			dwtCompareMaskSpinner[i].setMaximum(dwtFeatureCheck.getMaxAddressMaskSize(i+1));
			dwtCompareMaskSpinner[i].setIncrement(1);
			dwtCompareMaskSpinner[i].setPageIncrement(4);
			dwtCompareMaskSpinner[i].setSelection(comp.getMask());
			dwtCompareMaskSpinner[i].addModifyListener(addressTextModifyListener);

			// If the array allows data comparison, show slightly more controls...
			if (dwtFeatureCheck.isDataComparisonSupported(i+1))  {
				Composite valSizeGroup = new Composite(keepWithLabel, SWT.NONE);
				valSizeGroup.setLayout(new GridLayout(2, false));
				valSizeGroup.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, true));
				Label l= new Label(valSizeGroup, SWT.NONE);
				l.setText("Data size");

				dwtDataValSize[i] = new Combo(valSizeGroup, SWT.READ_ONLY);
				dwtDataValSize[i].setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
				dwtDataValSize[i].setItems(new String[] { "Byte", "Halfword", "Word"});
				// The model size is used directly as an index: 0 for Byte, 1 for Halfword, 2 for
				// Word.
				dwtDataValSize[i].select(comp.getSize());

				// Link checkbox
				Composite linkGroup = new Composite(keepWithLabel, SWT.NONE);
				linkGroup.setLayout(new GridLayout(2, false));
				linkGroup.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, true));
				linkCheck = new Button(linkGroup, SWT.CHECK);
				linkCheck.setText("Link to second comparator");
				linkCheck.setSelection(comp.getLink0() == 1);
				
				// Add an unneeded extra group to fill out row...
				Composite fillerGroup= new Composite(keepWithLabel, SWT.NONE);
				fillerGroup.setLayout(new GridLayout(2, false));
				fillerGroup.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, true));
			}
			
			// Sets the widget to N/A if not appropriate
			dwtBlockEnableWidgets(i);
		}

		// Fills every range label once all rows and their address and mask widgets exist.
		refreshRangeLabels();
	}	
	
	protected void dwtBlockEnableWidgets(int cnum) {
		// The enum value is found by the combo's selection index, so this requires a selection and
		// matching list order.
		DwtAddressCompFunctions type = dwtFeatureCheck.getFunctions(cnum)[dwtType[cnum].getSelectionIndex()];
		switch(type) {
		case DISABLED:
		case WP_INS_ADD: 
		case WP_DATA_ADD_RO:
		case WP_DATA_ADD_WO:
		case WP_DATA_ADD_RW:
			// DWT range label enable
			dwtCompareMaskSpinner[cnum].setEnabled(true);
			dwtCompareLabel[cnum].setEnabled(true);
			// A null foreground restores the default colour after a value or cycle-counter
			// function has greyed the label.
			dwtCompareLabel[cnum].setForeground(null);
			if (dwtDataValSize[cnum] != null) {
				// Address matches ignore the data size and link, so those controls are disabled
				// when present.
				dwtDataValSize[cnum].setEnabled(false);
				linkCheck.setEnabled(false);
			}
			break;

		case WP_DATA_VALUE_RO:
		case WP_DATA_VALUE_WO:
		case WP_DATA_VALUE_RW:
			dwtCompareMaskSpinner[cnum].setEnabled(false);
			// The mask and range do not apply to data value matches; the label is greyed rather
			// than disabled.
			dwtCompareLabel[cnum].setForeground(Display.getDefault().getSystemColor(SWT.COLOR_TITLE_INACTIVE_FOREGROUND));
			dwtDataValSize[cnum].setEnabled(true);
			linkCheck.setEnabled(true);
			break;

		case CMPMATCH_CYCLE_COUNTER: 
			dwtCompareMaskSpinner[cnum].setEnabled(false);
			dwtCompareLabel[cnum].setForeground(Display.getDefault().getSystemColor(SWT.COLOR_TITLE_INACTIVE_FOREGROUND));
			if (dwtDataValSize[cnum] != null) {
				dwtDataValSize[cnum].setEnabled(false);
				linkCheck.setEnabled(true);
				// Cycle-counter matching forces the link checkbox on as well as enabling it.
				linkCheck.setSelection(true);
			}
			break;
			
		default:
			// Unlisted functions leave the widgets in their current state and are only traced.
			Reporter.trace("com.fenvavio.etmetb", "Unhandled DWT type selected");
		}
		return;
	}

	private void dwtBlockRefresh() {
		for (int i=0; i<numDwtComparators; i++) {
			DwtComparator comp = dwtFeatureCheck.getComp(i+1);
			dwtStartCheck[i].setSelection(comp.isEnableStart());
			dwtStopCheck[i].setSelection(!comp.isEnableStart());

			// Mirrors the construction code so a reload gives the same selections as a fresh
			// dialog.
			dwtType[i].select(comp.getFunction().matchInList(dwtFeatureCheck.getFunctions(i)));
			dwtCompareAddressText[i].setText(String.format("0x%08x", comp.getCompValue()));
					
			dwtCompareMaskSpinner[i].setSelection(comp.getMask());

			if (dwtDataValSize[i] != null) {
				dwtDataValSize[i].select(comp.getSize());
				// Hides the data size combo if the comparator no longer reports data comparison
				// support.
				dwtDataValSize[i].setVisible(dwtFeatureCheck.isDataComparisonSupported(i+1));
			}
		}
		refreshRangeLabels();
	}
	
	private void mainSettingsBlock(Composite parent) {
		Group mainSettingsGroup = new Group(parent, SWT.NONE);
		mainSettingsGroup.setText("Settings");
		// Four equal-width columns; the three checkboxes fill a single row.
		mainSettingsGroup.setLayout(new GridLayout(4, true));
		mtbEnableButton = new Button(mainSettingsGroup, SWT.CHECK);
		mtbEnableButton.setText("Enable MTB");
		mtbEnableButton.setToolTipText("Set to enable MTB tracing");
		tstartEnableButton = new Button(mainSettingsGroup, SWT.CHECK);
		tstartEnableButton.setText("Enable on Start signal");
		tstartEnableButton.setToolTipText("Set to have the external TSTART signal control trace\nThe TSTART signal can be controlled by the watchpoint comparators");
		tstopEnableButton = new Button(mainSettingsGroup, SWT.CHECK);
		tstopEnableButton.setText("Disable on Stop signal");
		tstopEnableButton.setToolTipText("Set to have the external TStop signal control trace.\nThe TSTOP signal can be controlled by the watchpoint comparators");
		
		mainSettingsRefresh();		
	}
	
	private void mainSettingsRefresh() {
		mtbEnableButton.setSelection(mtb.getEnabled());
		tstartEnableButton.setSelection(mtb.getTStartEnabled());
		tstopEnableButton.setSelection(mtb.getTStopEnabled());
	}
	
	// Listener for address value and mask changes
	ModifyListener addressTextModifyListener = new ModifyListener() {
		@Override
		public void modifyText(ModifyEvent e) {
			refreshRangeLabels();
			doValidation();
		}
	};

	private String getRangeString(int cnum) {
		StringBuffer buf= new StringBuffer();		
		// getNumber yields null for unparseable text, which selects the placeholder range below;
		// the mask Integer is boxed from an int and is never null.
		Integer start = getNumber(dwtCompareAddressText[cnum].getText());
		Integer maskSize = dwtCompareMaskSpinner[cnum].getSelection();
		if(start != null && maskSize != null) {
			int mask = 0xffffffff;
			// low order bits masked off:
			// if maskSize = 0, mask = 0x0
			// if maskSize = 1, mask = 0x1
			// if maskSize = 2, mask = 0x3
			// if maskSize = 3, mask = 0x7
			// etc.
			if(maskSize > 31)
				mask = 0xffffffff;
			else
				mask = (1 << maskSize) - 1;
			// Example: address 0x20000013 with mask size 4 gives mask 0xf, so the range is
			// 0x20000010 - 0x2000001f; mask sizes above 31 give 0x00000000 - 0xffffffff.
			int lowbound = (start & (~mask));
			int highbound = (start | mask);
			buf.append(String.format("0x%08x", lowbound)) ; buf.append(" - ") ; buf.append(String.format("0x%08x", highbound));
		} else {
			buf.append("0xXXXXXXXX") ; buf.append(" - ") ; buf.append("0xXXXXXXXX");
		}
		return buf.toString();
	}
	
	private GadgetData[] getDialogData() {
		// No gadget data is stored for this dialog.
		return new GadgetData[0];
	}
	
	private void refreshRangeLabels() {
		for (int i=0; i<numDwtComparators; i++)
			dwtCompareLabel[i].setText(getRangeString(i));
	}
	
	@Override
	protected void updateConfig() {

		// The MTB settings and DWT comparators are written first, then the pointer and watermark
		// blocks update their own parts of the model.
		updateMainSettings();
		updateDWTConfig();
		
		// Update the pointer page
		mtbPointer.updateModelFromDialog();
		
		// Update the watermark page
		mtbWatermark.updateModelFromDialog();		
	}

	private void updateMainSettings() {
		mtb.setEnabled(mtbEnableButton.getSelection());
		mtb.setTStartEnabled(tstartEnableButton.getSelection());
		mtb.setTStopEnabled(tstopEnableButton.getSelection());
	}
	
	private void updateDWTConfig() {
		
		for (int i=0; i<numDwtComparators; i++) {
			// Unparseable address text is stored as 0 rather than rejected; validation keeps OK
			// disabled while such text is present.
			Integer addressVal_i = getNumber(dwtCompareAddressText[i].getText());
			if (addressVal_i == null)
				addressVal_i = 0;
			int mask_i = dwtCompareMaskSpinner[i].getSelection();
			DwtAddressCompFunctions function_i = dwtFeatureCheck.getFunctions(i)[dwtType[i].getSelectionIndex()];
			DwtComparator dwt_i;
			if (dwtDataValSize[i] != null)  {
				
				// With a data-comparison comparator the dialog requires exactly two comparators;
				// any other count shows an error dialog and then throws, so later comparators are
				// not stored.
				if (numDwtComparators != 2) {
					String msg = "Error: expected two DWT comparatros but found " 
						+ numDwtComparators;
					Status s = new Status(IStatus.ERROR, Activator.getDefault().getPluginID(), msg);
					Reporter.errorDialog("Error configuring MTB", "Unexpected number of DWT comparators.", s);
					throw new IllegalStateException(msg);
				}
				int link = 0;
				if (linkCheck.getSelection())
					link = 1;

				// The size is the data size combo index, and the link is 1 only when the shared
				// link checkbox is ticked.
				dwt_i = new DwtComparator(i+1, addressVal_i, mask_i, function_i, dwtDataValSize[i].getSelectionIndex(), link,i);
			}
			else {
				// Only address comparison
				dwt_i = new DwtComparator(i+1, addressVal_i, mask_i, function_i, 2, 0,i);
			}
			dwt_i.setEnableStart(dwtStartCheck[i].getSelection());
			dwt_i.setEnableStop(!dwtStartCheck[i].getSelection());
			// Replaces the comparator in the feature check with a newly built object rather than
			// changing the existing one.
			dwtFeatureCheck.setComp(dwt_i);
		}
	}

	@Override
	protected boolean doValidation() {
		StringBuffer buf = new StringBuffer();
		// The array is null until dwtBlock has built the rows, so an earlier call validates
		// nothing and succeeds.
		if (dwtCompareAddressText != null) {
			for (int i=0; i<dwtCompareAddressText.length; i++) {
				// Each address must parse within the full signed 32-bit range; a failure adds a
				// line such as "DWT Comparator 2 : " followed by the reason.
				String s = validateText(dwtCompareAddressText[i], Integer.MIN_VALUE, Integer.MAX_VALUE);
				if (s != null) {
					if (buf.length()>0)
						buf.append('\n');
					buf.append("DWT Comparator ");
					buf.append(i+1);
					buf.append(" : ");
					buf.append(s);
				}
			}
		}
	
		if (buf.length() > 0) {
			setMessage(buf.toString(), WizardPage.ERROR);
			// OK is switched only when its state actually changes (these dialogs have no Save
			// button).
			if (getButton(IDialogConstants.OK_ID) != null && getButton(IDialogConstants.OK_ID).getEnabled()) {
				// The null check covers calls made before the OK button exists.
				getButton(IDialogConstants.OK_ID).setEnabled(false);
			}
			return false;
		}
		else {
			setMessage(null, WizardPage.ERROR);
			if (getButton(IDialogConstants.OK_ID) != null && !getButton(IDialogConstants.OK_ID).getEnabled()) {
				getButton(IDialogConstants.OK_ID).setEnabled(true);
			}
			return true;
		}
	}

	
	/////////////////
	// Save & Load //
	/////////////////

	@Override
	protected boolean isLoadSaveSupported() {
		// This dialog offers no save or load of settings.
		return false;
	}
}
