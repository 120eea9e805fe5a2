/*
 * Builds a dialog that edits an MTB CoreSight component: three check boxes for enabling trace and
 * for TSTART/TSTOP control, plus a pointer block and a watermark block. The constructor refreshes
 * the component. The dialog area then reads the component's values into the widgets. updateConfig
 * writes the widgets back in the order main settings, pointer, watermark. Both blocks share the
 * same component, and the watermark takes its slider bounds from the pointer, so the pointer has
 * to exist first and be linked to the watermark afterwards.
 */
package com.fenvavio.etmetb.dialog;

import com.fenvavio.etmetb.configure.NxpMtbTraceConfigurer;
import com.fenvavio.etmetb.configure.TraceConfigurer;
import com.fenvavio.etmetb.configure.coresight.MtbCoreSightComponent;
import com.fenvavio.etmetb.dialog.mtb.MtbPointer;
import com.fenvavio.etmetb.dialog.mtb.MtbWatermark;
import com.fenvavio.utils.dialogs.GadgetData;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

/**
 * Configuration dialog for MCUs using CoreSight MTB but with NXP specific
 * extensions to allow STOP and START controlled by pseudo-watchpoints.
 */
public class NxpMtbConfigDialog  extends  ConfigDialog {

	Button mtbEnableButton = null;
	Button tstartEnableButton = null;
	Button tstopEnableButton = null;

	MtbPointer mtbPointer;
	MtbWatermark mtbWatermark;

	private MtbCoreSightComponent mtb;

	public NxpMtbConfigDialog(Shell parent, String name, String description, TraceConfigurer theConfigurer) throws Exception {
		super(parent, name, description, theConfigurer);
		// Any configurer that is not an NxpMtbTraceConfigurer is rejected before the component is
		// fetched from it.
		if (!(theConfigurer instanceof NxpMtbTraceConfigurer)) {
			throw new IllegalArgumentException("The passed TraceConfigurer does not support Mtb");
		}
		setData(getDialogData());
		mtb = theConfigurer.getFeatures().getMtbCoreSightComponent();
		// Refreshing here means the widgets built later in createDialogArea start from the
		// component's current state.
		mtb.refresh();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(1, false));
		mainSettingsBlock(area);
		// The pointer block must be built before the watermark block, because the watermark
		// constructor reads the pointer's relative offset and buffer sizes.
		mtbPointer = new MtbPointer(area, "Pointer", mtb);
		mtbWatermark = new MtbWatermark(area, "Watermark", mtb, mtbPointer);
		// Until this link is set, the pointer's combo listeners skip the watermark, which they
		// check for null. After it, a size or location change rescales the slider.
		mtbPointer.setWatermark(mtbWatermark);
		doValidation();
		return area;
	}

	@Override
	protected void refreshDialogControls() {
		mainSettingsRefresh();
	}

	private void mainSettingsBlock(Composite parent) {

		Group group = new Group(parent, SWT.NONE);
		group.setText("Settings");
		group.setLayout(new GridLayout(4, true));

		mtbEnableButton = new Button(group, SWT.CHECK);
		mtbEnableButton.setText("Enable MTB");
		mtbEnableButton.setToolTipText("Set to enable MTB tracing");

		tstartEnableButton = new Button(group, SWT.CHECK);
		tstartEnableButton.setText("Enable on Start signal");
		tstartEnableButton.setToolTipText("Set to have the external TSTART signal control trace\n" +
				"The TSTART signal can be controlled by the watchpoint comparators");

		tstopEnableButton = new Button(group, SWT.CHECK);
		tstopEnableButton.setText("Disable on Stop signal");
		tstopEnableButton.setToolTipText("Set to have the external TStop signal control trace.\n" +
				"The TSTOP signal can be controlled by the watchpoint comparators");

		mainSettingsRefresh();

	}

	private void mainSettingsRefresh() {
		mtbEnableButton.setSelection(mtb.getEnabled());
		tstartEnableButton.setSelection(mtb.getTStartEnabled());
		tstopEnableButton.setSelection(mtb.getTStopEnabled());
	}

	private GadgetData[] getDialogData() {
		// There are no gadgets, because every setting lives in widgets built by this class.
		return new GadgetData[0];
	}

	@Override
	protected boolean isLoadSaveSupported() {
		return false;
	}

	@Override
	protected void updateConfig() {
		updateMainSettings();
		// Pointer values are written before the watermark, so the component gets the buffer mask
		// and offset that bounded the watermark slider.
		mtbPointer.updateModelFromDialog();
		mtbWatermark.updateModelFromDialog();
	}

	private void updateMainSettings() {
		mtb.setEnabled( mtbEnableButton.getSelection());
		mtb.setTStartEnabled(tstartEnableButton.getSelection());
		mtb.setTStopEnabled(tstopEnableButton.getSelection());
	}

}
