/*
 * Lays out a collapsible titled grid of start and stop buttons for four comparators. The
 * three-column grid fills row by row: a header row of an empty cell, "start" and "Stop", then one
 * row per comparator with its name label and two centred buttons. The buttons are locals and
 * create keeps no reference to them, so their state can only be read through the widgets
 * themselves.
 */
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

public class StartStopFormItem implements FormItem {
	final FormToolkit toolkit;
	String fTitle;
	
	public StartStopFormItem(FormToolkit toolkit) {
		this.toolkit = toolkit;
	}

	@Override
	public void create(Composite parent, String title) {
		// Section.TWISTIE lets the user fold the section away, and setExpanded(true) shows its
		// contents when it is first created.
		Section sctnStart = toolkit.createSection(parent, Section.TWISTIE | Section.TITLE_BAR);
		toolkit.paintBordersFor(sctnStart);
		sctnStart.setText(title);
		sctnStart.setExpanded(true);
		// NO_RADIO_GROUP: each start and stop radio is set or cleared on its own.
		Composite composite = toolkit.createComposite(sctnStart, SWT.NO_RADIO_GROUP);
		toolkit.paintBordersFor(composite);
		sctnStart.setClient(composite);
		// Three columns match the header cells, so each comparator row must add exactly three
		// controls in this order or every later cell shifts one place.
		composite.setLayout(new GridLayout(3, false));
		// This empty label fills the top-left corner above the comparator names, so "start" and
		// "Stop" sit over the two button columns.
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
		Button comparator1Start = new Button(composite, SWT.CHECK);
		comparator1Start.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		// adapt with both flags true gives the control the toolkit's colours and turns on the
		// toolkit's focus and keyboard tracking for it.
		toolkit.adapt(comparator1Start, true, true);
		// All radio buttons share this one parent composite, which does not group them, so
		// selecting a start or stop radio clears no other one.
		Button comparator1Stop = new Button(composite, SWT.RADIO);
		comparator1Stop.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		comparator1Stop.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
			}
		});
		toolkit.adapt(comparator1Stop, true, true);
		Label lblStartStopComparator2 = new Label(composite, SWT.NONE);
		toolkit.adapt(lblStartStopComparator2, true, true);
		lblStartStopComparator2.setText("Comparator 2");
		Button comparator2Start = new Button(composite, SWT.RADIO);
		comparator2Start.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(comparator2Start, true, true);
		Button comparator2Stop = new Button(composite, SWT.RADIO);
		comparator2Stop.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(comparator2Stop, true, true);
		Label lblStartStopComparator3 = new Label(composite, SWT.NONE);
		toolkit.adapt(lblStartStopComparator3, true, true);
		lblStartStopComparator3.setText("Comparator 3");
		Button comparator3Start = new Button(composite, SWT.RADIO);
		comparator3Start.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(comparator3Start, true, true);
		Button comparator3Stop = new Button(composite, SWT.RADIO);
		comparator3Stop.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(comparator3Stop, true, true);
		Label lblStartStopComparator4 = new Label(composite, SWT.NONE);
		toolkit.adapt(lblStartStopComparator4, true, true);
		lblStartStopComparator4.setText("Comparator 4");
		Button comparator4Start = new Button(composite, SWT.RADIO);
		comparator4Start.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(comparator4Start, true, true);
		Button comparator4Stop = new Button(composite, SWT.RADIO);
		comparator4Stop.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(comparator4Stop, true, true);
	}

}
