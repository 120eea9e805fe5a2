package com.fenvavio.etmetb.views.form;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Four watchpoint rows, each with an ID, a comparator combo, a match value text and a mask size
 * spinner. A "Link" panel sits between rows 2 and 3. Only the match value texts are kept in
 * fields.
 */
public class WatchPointFormItem implements FormItem {
	final FormToolkit toolkit;
	String fTitle;
	private Text matchValue1;
	private Text matchValue2;
	private Text matchValue3;
	private Text matchValue4;
	
	public WatchPointFormItem(FormToolkit toolkit) {
		this.toolkit = toolkit;
	}

	@Override
	public void create(Composite parent, String title) {
		Section sctnWatchPoints = toolkit.createSection(parent, Section.TWISTIE | Section.TITLE_BAR);
		toolkit.paintBordersFor(sctnWatchPoints);
		sctnWatchPoints.setText(title);
		sctnWatchPoints.setExpanded(true);
		Composite composite = toolkit.createComposite(sctnWatchPoints, SWT.NONE);
		toolkit.paintBordersFor(composite);
		sctnWatchPoints.setClient(composite);
		// Four columns, matching the four header labels created next. Every row below must add
		// exactly four cells, or the rows after it shift.
		composite.setLayout(new GridLayout(4, false));
		toolkit.createLabel(composite, "ID", SWT.NONE);
		toolkit.createLabel(composite, "Comparator", SWT.NONE);
		toolkit.createLabel(composite, "Match Value", SWT.NONE);
		toolkit.createLabel(composite, "Mask size", SWT.NONE);
		Label watchpoint1Label = new Label(composite, SWT.NONE);
		watchpoint1Label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(watchpoint1Label, true, true);
		watchpoint1Label.setText("1");
		Combo combo = new Combo(composite, SWT.NONE);
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		toolkit.adapt(combo);
		toolkit.paintBordersFor(combo);
		matchValue1 = new Text(composite, SWT.BORDER);
		matchValue1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		toolkit.adapt(matchValue1, true, true);
		// No range is set, so the spinner keeps SWT's default limits.
		Spinner spinner = new Spinner(composite, SWT.BORDER);
		toolkit.adapt(spinner);
		toolkit.paintBordersFor(spinner);
		Label watchpoint2Label = new Label(composite, SWT.NONE);
		watchpoint2Label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(watchpoint2Label, true, true);
		watchpoint2Label.setText("2");
		Combo combo_2 = new Combo(composite, SWT.NONE);
		combo_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		toolkit.adapt(combo_2);
		toolkit.paintBordersFor(combo_2);
		matchValue2 = new Text(composite, SWT.BORDER);
		matchValue2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		toolkit.adapt(matchValue2, true, true);
		Spinner spinner_1 = new Spinner(composite, SWT.BORDER);
		toolkit.adapt(spinner_1);
		toolkit.paintBordersFor(spinner_1);
		// This empty label takes column 1, and the Link panel spans the other three columns of
		// this row.
		new Label(composite, SWT.NONE);
		ExpandableComposite xpndblcmpstComparator = toolkit.createExpandableComposite(composite, ExpandableComposite.TWISTIE);
		GridData gd_xpndblcmpstComparator = new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1);
		// The panel does not grab extra width, so this hint sets its width to about 315 pixels.
		gd_xpndblcmpstComparator.widthHint = 315;
		xpndblcmpstComparator.setLayoutData(gd_xpndblcmpstComparator);
		toolkit.paintBordersFor(xpndblcmpstComparator);
		xpndblcmpstComparator.setText("Link");
		xpndblcmpstComparator.setExpanded(true);
		Composite composite_1 = toolkit.createComposite(xpndblcmpstComparator, SWT.NONE);
		toolkit.paintBordersFor(composite_1);
		xpndblcmpstComparator.setClient(composite_1);
		// Five columns. The first row is a spacer, "Link 1" and its combo, then "Link 2" and its
		// combo.
		composite_1.setLayout(new GridLayout(5, false));
		new Label(composite_1, SWT.NONE);
		Label label_1 = new Label(composite_1, SWT.NONE);
		label_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(label_1, true, true);
		label_1.setText("Link 1");
		Combo combo_3 = new Combo(composite_1, SWT.NONE);
		combo_3.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		toolkit.adapt(combo_3);
		toolkit.paintBordersFor(combo_3);
		Label label_3 = new Label(composite_1, SWT.NONE);
		label_3.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(label_3, true, true);
		label_3.setText("Link 2");
		Combo combo_4 = new Combo(composite_1, SWT.NONE);
		combo_4.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		toolkit.adapt(combo_4);
		toolkit.paintBordersFor(combo_4);
		// The second row is a spacer, "Data size" and its combo, and then two spacers to fill all
		// five cells.
		new Label(composite_1, SWT.NONE);
		Label label_5 = new Label(composite_1, SWT.NONE);
		label_5.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(label_5, true, true);
		label_5.setText("Data size");
		Combo combo_5 = new Combo(composite_1, SWT.NONE);
		combo_5.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		toolkit.adapt(combo_5);
		toolkit.paintBordersFor(combo_5);
		new Label(composite_1, SWT.NONE);
		new Label(composite_1, SWT.NONE);
		// Rows 3 and 4 go back to the outer four-column grid below the Link panel.
		Label watchpoint3Label = new Label(composite, SWT.NONE);
		watchpoint3Label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(watchpoint3Label, true, true);
		watchpoint3Label.setText("3");
		Combo combo_7 = new Combo(composite, SWT.NONE);
		combo_7.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		toolkit.adapt(combo_7);
		toolkit.paintBordersFor(combo_7);
		matchValue3 = new Text(composite, SWT.BORDER);
		matchValue3.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		toolkit.adapt(matchValue3, true, true);
		Spinner spinner_2 = new Spinner(composite, SWT.BORDER);
		toolkit.adapt(spinner_2);
		toolkit.paintBordersFor(spinner_2);
		Label watchpoint4Label = new Label(composite, SWT.NONE);
		watchpoint4Label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(watchpoint4Label, true, true);
		watchpoint4Label.setText("4");
		Combo combo_9 = new Combo(composite, SWT.NONE);
		combo_9.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		toolkit.adapt(combo_9);
		toolkit.paintBordersFor(combo_9);
		matchValue4 = new Text(composite, SWT.BORDER);
		matchValue4.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		toolkit.adapt(matchValue4, true, true);
		Spinner spinner_3 = new Spinner(composite, SWT.BORDER);
		toolkit.adapt(spinner_3);
		toolkit.paintBordersFor(spinner_3);
	}

}
