/*
 * Builds a collapsible titled section with a single column holding an "enable stalling" check box,
 * a "Stall level" label and a scale. The widgets are kept only in local variables, so nothing in
 * this class reads their state after create returns.
 */
package com.fenvavio.etmetb.views.form;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class StallFormItem implements FormItem {
	final FormToolkit toolkit;
	String fTitle;
	
	public StallFormItem(FormToolkit toolkit) {
		this.toolkit = toolkit;
	}

	@Override
	public void create(Composite parent, String title) {
		Section sctnStall = toolkit.createSection(parent, Section.TWISTIE | Section.TITLE_BAR);
		toolkit.paintBordersFor(sctnStall);
		sctnStall.setText(title);
		sctnStall.setExpanded(true);
		Composite composite = toolkit.createComposite(sctnStall, SWT.NONE);
		toolkit.paintBordersFor(composite);
		sctnStall.setClient(composite);
		composite.setLayout(new GridLayout(1, false));
		Button checkButton = new Button(composite, SWT.CHECK);
		toolkit.adapt(checkButton, true, true);
		checkButton.setText("enable stalling");
		toolkit.createLabel(composite, "Stall level", SWT.NONE);
		Scale scale = new Scale(composite, SWT.NONE);
		// The scale fills its cell but does not grab extra width, so the 210-pixel hint sets its
		// preferred width within the single column.
		GridData gd_scale = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_scale.widthHint = 210;
		scale.setLayoutData(gd_scale);
		toolkit.adapt(scale, true, true);
	}

}
