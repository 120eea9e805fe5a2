/*
 * Stand-in for the maker's GadgetDialog (com.fenvavio.utils): a TitleAreaDialog with a title and a
 * message, base of the plug-in's configuration and column dialogs.
 */
package com.fenvavio.utils.dialogs;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows the title in the shell and the title area and the message below it; subclasses add their
 * controls in createDialogArea after calling super.
 */
public class GadgetDialog extends TitleAreaDialog {

	private final String fTitle;
	private final String fMessage;
	private GadgetData[] fData = new GadgetData[0];

	public GadgetDialog(Shell parentShell, String title, String message) {
		super(parentShell);
		fTitle = title;
		fMessage = message;
	}

	/**
	 * Sets the gadgets of the dialog (the plug-in passes none).
	 */
	public void setData(GadgetData[] data) {
		fData = data;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(fTitle);
	}

	/**
	 * Sets the title and message first, so a subclass's validation message set afterwards stays.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle(fTitle);
		setMessage(fMessage);
		return super.createDialogArea(parent);
	}
}
