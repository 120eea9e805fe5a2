package com.fenvavio.etmetb.dialog;

import com.fenvavio.etmetb.configure.TraceConfigurer;
import com.fenvavio.etmetb.configure.TraceConfigurerFactory;
import com.fenvavio.etmetb.views.EtbView;
import com.fenvavio.utils.dialogs.GadgetData;
import com.fenvavio.utils.dialogs.GadgetDialog;
import com.fenvavio.utils.general.Reporter;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.XMLMemento;

/**
 * Abstract class to contain common functionality for dialogs that are used to modify config
 */
public abstract class ConfigDialog extends GadgetDialog {
	/**
	 * Offsets from CLIENT_ID keep these ids clear of the standard OK and Cancel ids that
	 * buttonPressed also handles.
	 */
	protected static final int SAVE_ID = IDialogConstants.CLIENT_ID + 1;
	protected static final int LOAD_ID = IDialogConstants.CLIENT_ID + 2;

	private static final String SAVE_LABEL = "Save...";
	private static final String LOAD_LABEL = "Load...";
	
	protected TraceConfigurer fTraceConfigurer;
	
	public ConfigDialog (Shell parentShell, String title, String message, TraceConfigurer config) {
		super(parentShell, title, message);
		
		setData(getDialogData());
		fTraceConfigurer = config;
	}
	
	private GadgetData []getDialogData()
	{	
		// No gadgets are supplied, so the subclasses build all controls.
		return new GadgetData[0];
	}
	
	@Override
	protected void okPressed()
	{
		// If validation fails, the configurer is left untouched and the dialog stays open.
		if (doValidation()) {
			updateConfig();
			
			super.okPressed();
		}
	}

	protected abstract void updateConfig();
	
	protected abstract void refreshDialogControls();
	
	public TraceConfigurer getConfig () {
		return fTraceConfigurer;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {

		// Check if the load/save buttons need to be added
		// This is only required for configuration dialogs
		if (isLoadSaveSupported()) {
			createButton(parent, ConfigDialog.LOAD_ID, LOAD_LABEL, false);
			createButton(parent, ConfigDialog.SAVE_ID, SAVE_LABEL, false);
		}
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);

	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		// Any other button id is ignored.
		if (ConfigDialog.LOAD_ID == buttonId) {
			loadConfiguration();
		}
		else if (ConfigDialog.SAVE_ID == buttonId) {
			saveConfiguration();
		}
		else if (IDialogConstants.OK_ID == buttonId) {
			this.okPressed();
		}
		else if (IDialogConstants.CANCEL_ID == buttonId) {
			this.cancelPressed();
		}
	}
	
	private void saveConfiguration () {

		// Pull the current control values into the configurer first, so the file matches what the
		// dialog shows, even before OK.
		updateConfig();

		// Create the root memento for this document.
		XMLMemento document = XMLMemento.createWriteRoot("ETMETB_Config");
		
		// Ask the configuration item to save into the documents root object
		fTraceConfigurer.save(document);
		
		// Call the save configuration method to save the document
		EtbView.doSave(document, "etmConfig.xml");
	}

	private void loadConfiguration () {

		// Call the open configuration method, if the users cancels the open
		// it will return null
		IMemento document = EtbView.doOpen();

		// Make sure that the user selected something
		if (document == null) {
			return;
		}
		
		// Store our current configuration so we can restore it
		TraceConfigurer backupConfig = fTraceConfigurer; 

		// We will create a new configurer to make sure that nothing currently there is affecting the load
		try {
			// Only the file's settings differ, since the current details and memory are reused. If
			// building or refreshing throws, the earlier configurer is put back below.
			fTraceConfigurer = TraceConfigurerFactory.getTraceConfig(fTraceConfigurer.getDetails(), fTraceConfigurer.getMemory(), document);
			
			// We have changed the config so we need to refresh the dialog controls to take the change in
			refreshDialogControls();
		}
		catch (Exception e) {
			Reporter.showMessageBox("Error loading configuration", e.getLocalizedMessage(), 2);
			Reporter.trace("com.fenvavio.etmetb", e);
			
			// Restore configuration
			fTraceConfigurer = backupConfig;
		}		
	}

	protected abstract boolean isLoadSaveSupported ();

	protected boolean doValidation () 
	{
		return true;
	}
	
	protected Integer getNumber(String extractText)
	{
		Long value;
		
		try {
			// Long.decode also accepts hex ("0x10", "#10") and leading-zero octal ("010" is 8).
			value = Long.decode(extractText);
		} catch (NumberFormatException e) {
			return null;
		}
		
		// Only unsigned 32-bit values are accepted.
		if (value < 0L || value > 0xFFFFFFFFL) {
			return null;
		}

		// Values above 0x7FFFFFFF come back negative, e.g. 0xFFFFFFFF gives -1, and are compared
		// against min and max as signed.
		return (int) (value & 0xFFFFFFFFL);
	}
	
	protected String validateText(Text textBox, int min, int max)
	{
		String input = textBox.getText();
		String errorMsg = null;
		
		try {
			Integer value = getNumber(input);
			
			if (value == null) {
				// Routes unparsable and out-of-range input to the same "not valid" message.
				throw new NumberFormatException();
			}
			else if (value > max) {
				errorMsg = "Current input is greater than the maximum limit (" + max + ")";
			}
			else if (value < min) {
				errorMsg = "Current input is less than the minimum limit (" + min + ")";
			}
		} catch (Exception e) {			
			errorMsg = "Current input is not valid";
		}
		
		// Update the text to the color that is appropriate to the validation
		if (errorMsg != null) {
			textBox.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_RED));	
		}
		else {
			// Null restores the default colour after an earlier failure.
			textBox.setForeground(null);
		}
		
		return errorMsg;
	}	
}
