/*
 * Builds a collapsible titled table for four comparators in a four-column grid: a header row (ID,
 * Comparator, Match Value, Mask size), then one row per entry with a right-aligned number, a
 * comparator combo, a match-value text field and a mask-size spinner. Between rows 2 and 3, an
 * expandable "Link" panel spans three columns and holds link 1, link 2 and data-size combos in its
 * own five-column grid. Only the four match-value text fields are kept as fields; the combos and
 * spinners live in locals.
 */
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

public class WatchPointFormItem implements FormItem {
	final FormToolkit toolkit;
	String fTitle;
	/**
	 * Match-value inputs for rows 1 to 4, assigned in create, so they stay null until create has
	 * run.
	 */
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
		// Each entry row adds exactly a label, a combo, a text and a spinner, so the grid wraps to
		// the next row after each spinner.
		composite.setLayout(new GridLayout(4, false));
		toolkit.createLabel(composite, "ID", SWT.NONE);
		toolkit.createLabel(composite, "Comparator", SWT.NONE);
		toolkit.createLabel(composite, "Match Value", SWT.NONE);
		toolkit.createLabel(composite, "Mask size", SWT.NONE);
		Label watchpoint1Label = new Label(composite, SWT.NONE);
		watchpoint1Label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(watchpoint1Label, true, true);
		watchpoint1Label.setText("1");
		Combo comparator1Combo = new Combo(composite, SWT.NONE);
		// The combo and text cells grab horizontal space while the label and spinner keep their
		// preferred widths, so extra width is shared between the comparator and match-value
		// columns.
		comparator1Combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		toolkit.adapt(comparator1Combo);
		toolkit.paintBordersFor(comparator1Combo);
		matchValue1 = new Text(composite, SWT.BORDER);
		matchValue1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		toolkit.adapt(matchValue1, true, true);
		// No minimum, maximum or digits are set, so the spinner keeps SWT's default range of 0 to
		// 100.
		Spinner maskSize1Spinner = new Spinner(composite, SWT.BORDER);
		toolkit.adapt(maskSize1Spinner);
		toolkit.paintBordersFor(maskSize1Spinner);
		Label watchpoint2Label = new Label(composite, SWT.NONE);
		watchpoint2Label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(watchpoint2Label, true, true);
		watchpoint2Label.setText("2");
		Combo comparator2Combo = new Combo(composite, SWT.NONE);
		comparator2Combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		toolkit.adapt(comparator2Combo);
		toolkit.paintBordersFor(comparator2Combo);
		matchValue2 = new Text(composite, SWT.BORDER);
		matchValue2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		toolkit.adapt(matchValue2, true, true);
		Spinner maskSize2Spinner = new Spinner(composite, SWT.BORDER);
		toolkit.adapt(maskSize2Spinner);
		toolkit.paintBordersFor(maskSize2Spinner);
		// This placeholder sits in the ID column so the link panel starts under the Comparator
		// column, and its span of 3 fills the rest of the row.
		new Label(composite, SWT.NONE);
		// ExpandableComposite.TWISTIE adds a toggle, and setExpanded(true) below shows the link
		// combos when the panel is first created.
		ExpandableComposite linkPanel = toolkit.createExpandableComposite(composite, ExpandableComposite.TWISTIE);
		GridData linkPanelData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1);
		// A 315-pixel hint with no horizontal grab fixes the panel's preferred width instead of
		// letting it stretch with the form.
		linkPanelData.widthHint = 315;
		linkPanel.setLayoutData(linkPanelData);
		toolkit.paintBordersFor(linkPanel);
		linkPanel.setText("Link");
		linkPanel.setExpanded(true);
		Composite linkComposite = toolkit.createComposite(linkPanel, SWT.NONE);
		toolkit.paintBordersFor(linkComposite);
		linkPanel.setClient(linkComposite);
		// The first row is a blank, the Link 1 label and combo, and the Link 2 label and combo.
		// The second row is a blank, the Data size label and combo, and two blanks, so both rows
		// fill all five columns exactly.
		linkComposite.setLayout(new GridLayout(5, false));
		new Label(linkComposite, SWT.NONE);
		Label link1Label = new Label(linkComposite, SWT.NONE);
		link1Label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(link1Label, true, true);
		link1Label.setText("Link 1");
		Combo link1Combo = new Combo(linkComposite, SWT.NONE);
		link1Combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		toolkit.adapt(link1Combo);
		toolkit.paintBordersFor(link1Combo);
		Label link2Label = new Label(linkComposite, SWT.NONE);
		link2Label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(link2Label, true, true);
		link2Label.setText("Link 2");
		Combo link2Combo = new Combo(linkComposite, SWT.NONE);
		link2Combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		toolkit.adapt(link2Combo);
		toolkit.paintBordersFor(link2Combo);
		new Label(linkComposite, SWT.NONE);
		Label dataSizeLabel = new Label(linkComposite, SWT.NONE);
		dataSizeLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(dataSizeLabel, true, true);
		dataSizeLabel.setText("Data size");
		Combo dataSizeCombo = new Combo(linkComposite, SWT.NONE);
		dataSizeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		toolkit.adapt(dataSizeCombo);
		toolkit.paintBordersFor(dataSizeCombo);
		new Label(linkComposite, SWT.NONE);
		new Label(linkComposite, SWT.NONE);
		// Back in the outer grid, the span-3 link panel completed its row, so the third entry row
		// starts again in column one.
		Label watchpoint3Label = new Label(composite, SWT.NONE);
		watchpoint3Label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(watchpoint3Label, true, true);
		watchpoint3Label.setText("3");
		Combo comparator3Combo = new Combo(composite, SWT.NONE);
		comparator3Combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		toolkit.adapt(comparator3Combo);
		toolkit.paintBordersFor(comparator3Combo);
		matchValue3 = new Text(composite, SWT.BORDER);
		matchValue3.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		toolkit.adapt(matchValue3, true, true);
		Spinner maskSize3Spinner = new Spinner(composite, SWT.BORDER);
		toolkit.adapt(maskSize3Spinner);
		toolkit.paintBordersFor(maskSize3Spinner);
		Label watchpoint4Label = new Label(composite, SWT.NONE);
		watchpoint4Label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(watchpoint4Label, true, true);
		watchpoint4Label.setText("4");
		Combo comparator4Combo = new Combo(composite, SWT.NONE);
		comparator4Combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		toolkit.adapt(comparator4Combo);
		toolkit.paintBordersFor(comparator4Combo);
		matchValue4 = new Text(composite, SWT.BORDER);
		matchValue4.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		toolkit.adapt(matchValue4, true, true);
		Spinner maskSize4Spinner = new Spinner(composite, SWT.BORDER);
		toolkit.adapt(maskSize4Spinner);
		toolkit.paintBordersFor(maskSize4Spinner);
	}

}
