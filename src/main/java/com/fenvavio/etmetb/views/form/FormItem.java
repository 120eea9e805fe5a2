package com.fenvavio.etmetb.views.form;

import org.eclipse.swt.widgets.Composite;

/**
 * Interface for the FormItems.
 */
public interface FormItem {
	/**
	 * create a new form item in a parent composite.
	 * @param parent The parent composite for the form item
	 * @param title The Title for the form item
	 */
	public void create(Composite parent, String title);
}
