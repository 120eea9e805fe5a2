package com.fenvavio.etmetb.views.form;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * A grid of comparators 1 to 4, each with a start column and a stop column. The buttons are not
 * kept in fields.
 */
public class StartStopFormItem implements FormItem {
	final FormToolkit toolkit;
	String fTitle;
	
	public StartStopFormItem(FormToolkit toolkit) {
		this.toolkit = toolkit;
	}

	@Override
	public void create(Composite parent, String title) {
		Section sctnStart = toolkit.createSection(parent, Section.TWISTIE | Section.TITLE_BAR);
		toolkit.paintBordersFor(sctnStart);
		sctnStart.setText(title);
		sctnStart.setExpanded(true);
		// NO_RADIO_GROUP: each start and stop radio is set or cleared on its own.
		Composite composite = toolkit.createComposite(sctnStart, SWT.NO_RADIO_GROUP);
		toolkit.paintBordersFor(composite);
		sctnStart.setClient(composite);
		// Three columns: comparator name, start, stop. The empty label fills the top-left cell so
		// "start" and "Stop" head columns 2 and 3.
		composite.setLayout(new GridLayout(3, false));
		new Label(composite, SWT.NONE);
		Label lblStart = new Label(composite, SWT.NONE);
		toolkit.adapt(lblStart, true, true);
		lblStart.setText("start");
		Label lblStop = new Label(composite, SWT.NONE);
		toolkit.adapt(lblStop, true, true);
		lblStop.setText("Stop");
		Label lblStartStopComparator1 = new Label(composite, SWT.NONE);
		toolkit.adapt(lblStartStopComparator1, true, true);
		lblStartStopComparator1.setText("Comparator 1");
		// Comparator 1's start control is a check box, so it works independently of the radio
		// buttons below.
		Button button = new Button(composite, SWT.CHECK);
		button.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(button, true, true);
		// All radio buttons share this one parent composite, which does not group them, so
		// selecting a start or stop radio clears no other one.
		Button button_1 = new Button(composite, SWT.RADIO);
		button_1.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		button_1.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
			}
		});
		toolkit.adapt(button_1, true, true);
		Label lblStartStopComparator2 = new Label(composite, SWT.NONE);
		toolkit.adapt(lblStartStopComparator2, true, true);
		lblStartStopComparator2.setText("Comparator 2");
		Button button_2 = new Button(composite, SWT.RADIO);
		button_2.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(button_2, true, true);
		Button button_3 = new Button(composite, SWT.RADIO);
		button_3.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(button_3, true, true);
		Label lblStartStopComparator3 = new Label(composite, SWT.NONE);
		toolkit.adapt(lblStartStopComparator3, true, true);
		lblStartStopComparator3.setText("Comparator 3");
		Button button_4 = new Button(composite, SWT.RADIO);
		button_4.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(button_4, true, true);
		Button button_5 = new Button(composite, SWT.RADIO);
		button_5.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(button_5, true, true);
		Label lblStartStopComparator4 = new Label(composite, SWT.NONE);
		toolkit.adapt(lblStartStopComparator4, true, true);
		lblStartStopComparator4.setText("Comparator 4");
		Button button_6 = new Button(composite, SWT.RADIO);
		button_6.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(button_6, true, true);
		Button button_7 = new Button(composite, SWT.RADIO);
		button_7.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(button_7, true, true);
	}

}
