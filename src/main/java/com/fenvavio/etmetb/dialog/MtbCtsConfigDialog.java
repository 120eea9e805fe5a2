package com.fenvavio.etmetb.dialog;

import com.fenvavio.etmetb.configure.TraceConfigurer;
import com.fenvavio.etmetb.configure.coresight.MtbCoreSightComponent;
import com.fenvavio.etmetb.dialog.mtb.MtbPointer;
import com.fenvavio.utils.dialogs.GadgetData;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Reduced MTB dialog with only the pointer block: no DWT comparators and no watermark. Any
 * TraceConfigurer is accepted.
 */
public class MtbCtsConfigDialog extends ConfigDialog {
	
	// Model information
	private MtbCoreSightComponent mtb;

	MtbPointer mtbPointer;
	
	public MtbCtsConfigDialog(Shell parentShell, String title, String message, TraceConfigurer config) 
	throws Exception {
		super(parentShell, title, message, config);

		// Store the Dialog data, e.g. Image, Gadget information... 
		setData(getDialogData());
		
		// Get the model objects
		mtb = config.getFeatures().getMtbCoreSightComponent();
		// The model is refreshed before MtbPointer reads it in createDialogArea.
		mtb.refresh();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite top = (Composite)super.createDialogArea(parent);
		top.setLayout(new GridLayout(1,false));
		
		mtbPointer = new MtbPointer(top, "Pointer", mtb);
		
		// Do initial validation
		doValidation();

		return top;
	}

	/**
	 * No controls here need refreshing.
	 */
	@Override
	protected void refreshDialogControls() {
	}

	private GadgetData[] getDialogData() {
		return new GadgetData[0];
	}
	
	@Override
	protected void updateConfig() {
		// Update the pointer page
		mtbPointer.updateModelFromDialog();		
	}
	
	/**
	 * Nothing is ever added to the buffer, so this always clears the error message and enables OK
	 * once it exists (this dialog has no Save button).
	 */
	@Override
	protected boolean doValidation() {
		StringBuffer buf = new StringBuffer();
	
		if (buf.length() > 0) {
			setMessage(buf.toString(), WizardPage.ERROR);
			if (getButton(IDialogConstants.OK_ID) != null && getButton(IDialogConstants.OK_ID).getEnabled()) {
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
		return false;
	}
}
