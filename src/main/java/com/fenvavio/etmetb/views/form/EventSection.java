package com.fenvavio.etmetb.views.form;

import com.fenvavio.etmetb.configure.ConfigureETM;
import com.fenvavio.etmetb.configure.ETMEvent;
import com.fenvavio.etmetb.constants.resources.ResBooleanFunction;
import com.fenvavio.etmetb.constants.resources.ResourceIdentifier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Implements the GUI for configuring an event
 */
public class EventSection {
	/**
	 * The owning configuration. refresh() enables the widgets only when this is non-null, and
	 * setEvent() takes its default resource from it.
	 */
	private ConfigureETM configureETM;
	ETMEvent etmEvent;
	final FormToolkit toolkit;
	String fTitle;
	/**
	 * resources and resourceStrings start as shared empty arrays, so until they are assigned the
	 * combos have no items and matchResource() returns 0.
	 */
	private static final ResourceIdentifier[] EMPTY_RESOURCES = new ResourceIdentifier[] {};
	/**
	 * The combos are filled from resourceStrings but selected by an index into this array, so the
	 * two arrays must stay the same length and in the same order.
	 */
	ResourceIdentifier[] resources = EMPTY_RESOURCES;
	private static final String[] EMPTY_STRING_ARRAY = new String[] {};
	String[] resourceStrings = EMPTY_STRING_ARRAY;
	Button simpleEnableButton;
	Button simpleDisableButton;
	Label simpleMessageLabel;
	Combo singleResourceCombo;
	Button singleResourceInvertButton;
	Label singleMessageLabel;
	Combo resourceACombo;
	Button resourceAInvertButton;
	Combo resourceBCombo;
	Button resourceBInvertButton;
	Button btnOr;
	Button btnAnd;
	
	
	/**
	 * Create an instance of the event section
	 * @param etm The ETM event this object controls
	 * @param toolkit The UI toolkit
	 * @param configureETM The configure ETM object
	 */
	public EventSection(ETMEvent etm, FormToolkit toolkit, ConfigureETM configureETM) {
		etmEvent = etm;
		this.toolkit = toolkit;
		this.configureETM = configureETM;
	}
	
	/**
	 * Create a new event section in the given parent composite.
	 * @param parent The parent composite
	 * @param title The section title
	 */
	public void create(Composite parent, String title) {
		// Kept because validate() prefixes each error it appends with this title.
		fTitle = title;
		Section sctnResource = toolkit.createSection(parent, Section.TWISTIE
				| Section.TITLE_BAR);
		toolkit.paintBordersFor(sctnResource);
		sctnResource.setText(fTitle);
		sctnResource.setExpanded(true);
		// Each of the three tabs shows the same event in a different form: simple enable or
		// disable, one input, or two inputs.
		TabFolder resourceTabFolder = new TabFolder(sctnResource, SWT.NONE);
		toolkit.adapt(resourceTabFolder);
		toolkit.paintBordersFor(resourceTabFolder);
		sctnResource.setClient(resourceTabFolder);
		TabItem eventTabSimple = new TabItem(resourceTabFolder, SWT.NONE);
		eventTabSimple.setText("Simple");
		Composite eventPageSimple = toolkit.createComposite(resourceTabFolder,
				SWT.NONE);
		eventTabSimple.setControl(eventPageSimple);
		toolkit.paintBordersFor(eventPageSimple);
		eventPageSimple.setLayout(new GridLayout(1, false));
		simpleEnableButton = new Button(eventPageSimple, SWT.CHECK);
		simpleEnableButton.setBounds(0, 0, 93, 18);
		toolkit.adapt(simpleEnableButton, true, true);
		simpleEnableButton.setText("enable");
		simpleDisableButton = new Button(eventPageSimple, SWT.CHECK);
		toolkit.adapt(simpleDisableButton, true, true);
		simpleDisableButton.setText("disable");
		simpleMessageLabel = new Label(eventPageSimple, SWT.NONE);
		toolkit.adapt(simpleMessageLabel, true, true);
		simpleMessageLabel.setText("(currently configured to use one input)");
		TabItem eventTabSingle = new TabItem(resourceTabFolder, SWT.NONE);
		eventTabSingle.setText("One Input");
		Composite eventPageSingle = toolkit.createComposite(resourceTabFolder,
				SWT.NONE);
		eventTabSingle.setControl(eventPageSingle);
		toolkit.paintBordersFor(eventPageSingle);
		eventPageSingle.setLayout(new GridLayout(2, false));
		Label lblResourceA = new Label(eventPageSingle, SWT.NONE);
		lblResourceA.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		toolkit.adapt(lblResourceA, true, true);
		lblResourceA.setText("resource:");
		singleResourceCombo = new Combo(eventPageSingle, SWT.NONE);
		// Holds only what resourceStrings contains now. setWidgetEnableState() refills the items
		// later.
		singleResourceCombo.setItems(resourceStrings);
		singleResourceCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
			}
		});
		singleResourceCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				true, false, 1, 1));
		toolkit.adapt(singleResourceCombo);
		toolkit.paintBordersFor(singleResourceCombo);
		// This empty cell fills the first column of the two-column grid, so the invert check box
		// lines up under the combo.
		new Label(eventPageSingle, SWT.NONE);
		singleResourceInvertButton = new Button(eventPageSingle, SWT.CHECK);
		toolkit.adapt(singleResourceInvertButton, true, true);
		singleResourceInvertButton.setText("Invert resource");
		singleMessageLabel = new Label(eventPageSingle, SWT.NONE);
		singleMessageLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,
				false, false, 2, 1));
		toolkit.adapt(singleMessageLabel, true, true);
		singleMessageLabel
				.setText("(currently configured using two inputs)");
		TabItem eventTabMultiple = new TabItem(resourceTabFolder, SWT.NONE);
		eventTabMultiple.setText("Two inputs");
		Composite eventPageMultiple = toolkit.createComposite(
				resourceTabFolder, SWT.NONE);
		eventTabMultiple.setControl(eventPageMultiple);
		toolkit.paintBordersFor(eventPageMultiple);
		eventPageMultiple.setLayout(new GridLayout(2, false));
		Label labelAMulti = new Label(eventPageMultiple, SWT.NONE);
		labelAMulti.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		toolkit.adapt(labelAMulti, true, true);
		labelAMulti.setText("resource 1");
		resourceACombo = new Combo(eventPageMultiple, SWT.NONE);
		resourceACombo.setItems(resourceStrings);
		resourceACombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));
		toolkit.adapt(resourceACombo);
		toolkit.paintBordersFor(resourceACombo);
		new Label(eventPageMultiple, SWT.NONE);
		resourceAInvertButton = new Button(eventPageMultiple, SWT.CHECK);
		toolkit.adapt(resourceAInvertButton, true, true);
		resourceAInvertButton.setText("invert resource 1");
		new Label(eventPageMultiple, SWT.NONE);
		// The OR and AND radios sit in a composite of their own. SWT groups radio buttons by
		// parent, so these two are exclusive only with each other.
		Composite orAndRadioGroup = toolkit.createComposite(eventPageMultiple,
				SWT.NONE);
		toolkit.paintBordersFor(orAndRadioGroup);
		orAndRadioGroup.setLayout(new GridLayout(2, false));
		btnOr = new Button(orAndRadioGroup, SWT.RADIO);
		btnOr.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
			}
		});
		btnOr.setSize(35, 18);
		toolkit.adapt(btnOr, true, true);
		btnOr.setText("OR");
		btnAnd = new Button(orAndRadioGroup, SWT.RADIO);
		toolkit.adapt(btnAnd, true, true);
		btnAnd.setText("AND");
		Label labelB = new Label(eventPageMultiple, SWT.NONE);
		labelB.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false,
				1, 1));
		toolkit.adapt(labelB, true, true);
		labelB.setText("resource 2");
		resourceBCombo = new Combo(eventPageMultiple, SWT.NONE);
		resourceBCombo.setItems(resourceStrings);
		resourceBCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));
		toolkit.adapt(resourceBCombo);
		toolkit.paintBordersFor(resourceBCombo);
		new Label(eventPageMultiple, SWT.NONE);
		resourceBInvertButton = new Button(eventPageMultiple, SWT.CHECK);
		toolkit.adapt(resourceBInvertButton, true, true);
		resourceBInvertButton.setText("invert resource 2");
		
	}
	
	/**
	 * Update the event configuration from the GUI
	 * @return the event definition; currently always null
	 */
	public ETMEvent updateEventConfig() {
		return null;
	}
	/**
	 * set the event definition for this UI section
	 * @param newEvent the event definition to associate with this UI
	 */
	public void setEvent(ETMEvent newEvent) {
		// A null event is replaced by function A on the first supported resource, with no second
		// resource. This needs configureETM to be non-null and to report at least one resource.
		if (newEvent == null) {
			newEvent = new ETMEvent(
					ResBooleanFunction.A,
					configureETM.getSupportedResources()[0],
					null);
		}
		etmEvent = newEvent;
		setWidgetsFromEvent(newEvent);
		updateEventConfig();
	}
	
	/**
	 * Updates the displayed UI from the given event definition
	 * @param event The ETM event
	 */
	private void setWidgetsFromEvent(ETMEvent event) {
		ResBooleanFunction func = event.getFunction();
		int resourceCount = 0;
		// currently only set invert using input A.
		boolean inputAInvert = false;
		boolean inputBInvert = false;
		// Both inputs are looked up even for one-input functions. A null resource B matches
		// nothing and gives resources.length.
		int resourceIndexA = matchResource(event.getResA());
		int resourceIndexB = matchResource(event.getResB());
		// resourceCount is 1 for A and NOT_A and 2 for every other function. Each NOT_ in the name
		// sets the invert flag for that input.
		switch(func) {
		case A:
			resourceCount = 1;
			break;
		case NOT_A:
			resourceCount = 1;
			inputAInvert = true;
			break;
		case A_AND_B:
			resourceCount = 2;
			break;
		case NOT_A_AND_B:
			resourceCount = 2;
			inputAInvert = true;
			break;
		case NOT_A_AND_NOT_B:
			resourceCount = 2;
			inputAInvert = true;
			inputBInvert = true;
			break;
		case A_OR_B:
			resourceCount = 2;
			break;
		case NOT_A_OR_B:
			resourceCount = 2;
			inputAInvert = true;
			break;
		case NOT_A_OR_NOT_B:
			resourceCount = 2;
			inputAInvert = true;
			inputBInvert = true;
			break;
		default:
			// This fails only when assertions are enabled. Otherwise the event is shown with
			// resourceCount 0 and neither input inverted. A null function throws
			// NullPointerException at the switch.
			assert(false) : "Unhandled resource function type";
		}
		// set the simple tab checkbox states or feedback message
		if (event.getResA() == ResourceIdentifier.HARD_WIRED) {
			if (event.getFunction() == ResBooleanFunction.A) {
				simpleEnableButton.setSelection(true);
				simpleDisableButton.setSelection(false);
				simpleMessageLabel.setText("");
			} else if (event.getFunction() == ResBooleanFunction.NOT_A) {
				simpleEnableButton.setSelection(false);
				simpleDisableButton.setSelection(true);
				simpleMessageLabel.setText("");
			} else {
				simpleEnableButton.setSelection(false);
				simpleDisableButton.setSelection(false);
				simpleMessageLabel.setText(resourceCount == 1 ? "(configured using one resource)" 
						: "(configured using two resources)");
			}
		} else {
			// The simple tab shows only the hard-wired input.
			simpleEnableButton.setSelection(false);
			simpleDisableButton.setSelection(false);
			simpleMessageLabel.setText(resourceCount == 1 ? "(configured using one resource)" 
					: "(configured using two resources)");
		}
		// Set the selections for the one resource case
		singleResourceInvertButton.setSelection(inputAInvert);
		// SWT ignores out-of-range indices, so the no-match value from matchResource() leaves the
		// previous selection as it is.
		singleResourceCombo.select(resourceIndexA);
		if (resourceCount == 1) {
			singleMessageLabel.setText("");
		} else {
			singleMessageLabel.setText("(configured using two resources)");
		}
		// Set the selections for the two resource case.
		resourceAInvertButton.setSelection(inputAInvert);
		resourceACombo.select(resourceIndexA);
		resourceBInvertButton.setSelection(inputBInvert);
		resourceBCombo.select(resourceIndexB);
		btnOr.setSelection(func == ResBooleanFunction.A_OR_B || func == ResBooleanFunction.NOT_A_OR_B
				|| func == ResBooleanFunction.NOT_A_OR_NOT_B);
		btnAnd.setSelection(func == ResBooleanFunction.A_AND_B || func == ResBooleanFunction.NOT_A_AND_B
				|| func == ResBooleanFunction.NOT_A_AND_NOT_B);
	}

	/**
	 * Validates that there are no problems with this event. If there are any
	 * the reasons are appended to the passed in StringBuffer.
	 * @param message The string buffer the validation errors are appended to
	 * @return The message if there are errors, or null if not
	 */
	public String validate(StringBuffer message) {
		String errorMsg = null;
		try {
			// An IllegalArgumentException or NullPointerException raised here becomes this
			// section's error text.
			updateEventConfig();
			etmEvent.getEvent();
		} catch (IllegalArgumentException e) {
			errorMsg = e.getMessage();
		} catch (NullPointerException e) {
			errorMsg = e.getMessage() != null ? e.getMessage() : e.toString();
		}
		// An IllegalArgumentException whose message is null counts as no error: nothing is
		// appended and null is returned.
		if (errorMsg != null) {
			// A newline goes only between entries, so two failing sections produce "Title1 :
			// msg1\nTitle2 : msg2".
			if (message.length() > 0) {
				message.append('\n');
			}
			message.append(fTitle);
			message.append(" : ");
			message.append(errorMsg);
		}
		// Returns only this section's error, while message collects the errors of every section it
		// is passed to.
		return errorMsg;
	}

	/**
	 * Enables the widgets if an ETM configuration is present, else disables them
	 */
	public void refresh() {
		// Only the presence of configureETM decides the enable state, not the event or the
		// resource list.
		if (configureETM == null) {
			setWidgetEnableState(false);
		} else {
			setWidgetEnableState(true);
		}
	}
	
	/**
	 * enables or disables the widgets
	 * @param enabled If true the widgets are enabled else they are disabled
	 */
	private void setWidgetEnableState(boolean enabled) {
		// Disabling also empties the combos. setItems replaces all items, so any selection is
		// lost, and setWidgetsFromEvent() has to run again to show the event after re-enabling.
		String[] items;
		if (enabled) {
			items = resourceStrings;
		} else {
			items = EMPTY_STRING_ARRAY;
		}
		// simple tab
		simpleEnableButton.setEnabled(enabled);
		simpleDisableButton.setEnabled(enabled);
		simpleMessageLabel.setEnabled(enabled);
		// Single tab
		singleResourceCombo.setItems(items);
		singleResourceCombo.setEnabled(enabled);
		singleResourceInvertButton.setEnabled(enabled);
		// Two input tab
		resourceACombo.setItems(items);
		resourceACombo.setEnabled(enabled);
		resourceAInvertButton.setEnabled(enabled);
		resourceBCombo.setItems(items);
		resourceBCombo.setEnabled(enabled);
		resourceBInvertButton.setEnabled(enabled);
		btnOr.setEnabled(enabled);
		btnAnd.setEnabled(enabled);
	}

	/**
	 * Finds the index of the resource in the configured resources.
	 * @param resource The resource id for which we need the index
	 * @return The index of the resource in the combos
	 */
	private int matchResource(ResourceIdentifier resource) {
		// Linear search calling equals() on the array entries, so the entries must be non-null.
		// The argument may be null.
		for(int i = 0; i < this.resources.length; i++) {
			if (resources[i].equals(resource)) {
				return i;
			}
		}
		// didn't match any so this default value is reserved for no matching resource
		return this.resources.length;
	}

}
