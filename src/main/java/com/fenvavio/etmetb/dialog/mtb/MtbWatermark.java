/*
 * Builds a watermark group with three parts. A slider's positions are offsets inside the MTB
 * buffer chosen by the pointer block. A label shows the SRAM address for the current position.
 * Check boxes set halt, resume and stop on match. Values are read from the component at
 * construction and written back only by updateModelFromDialog. The slider bounds come from the
 * pointer's relative offset and the component's mask, so the MtbPointer passed in must already
 * hold its model values. updateOnPointerChange rescales the slider whenever the pointer's combos
 * change.
 */
package com.fenvavio.etmetb.dialog.mtb;

import com.fenvavio.etmetb.configure.coresight.MtbCoreSightComponent;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;

public class MtbWatermark {

	Scale watermarkLevel;
	Label watermarkValueLabel;
	Group watermarkGroup;
	Button autoHaltButton;
	Button autoStopButton;
	Button autoResumeButton;
	/**
	 * The watermark and auto flags are the model copy. They are loaded from the component before
	 * the widgets exist and are used to set the widgets' starting states.
	 */
	Integer watermark;
	boolean autoStop;
	boolean autoHalt;
	boolean autoResume;

	private final MtbCoreSightComponent mtb;
	private final MtbPointer mtbPointer;

	/**
	 * Creates the UI controls for the Watermark function
	 * @param parent The parent composite
	 * @param name The name to display in a group surrounding all the controls
	 * @param mtb The MTB CoreSight model representation
	 * @param theMtbPointer The {@linkplain MtbPointer} object representing the pointer configuration GUI elements
	 */
	public MtbWatermark(Composite parent,String name, MtbCoreSightComponent mtb, MtbPointer theMtbPointer) {
		this.mtb = mtb;
		this.mtbPointer = theMtbPointer;
		// Model values are read before any widget is built, because the slider and check boxes are
		// set from them.
		updateModelFromTarget(mtb);
		watermarkGroup = new Group(parent, SWT.NONE);
		watermarkGroup.setText(name);
		watermarkGroup.setLayout(new GridLayout(2, false));
		watermarkLevel = new Scale(watermarkGroup, SWT.NONE);


		// The minimum is set to 0 first so that SWT accepts the new maximum, since Scale ignores a
		// maximum that is not above the current minimum. The real minimum is applied once the
		// maximum is in place.
		watermarkLevel.setMinimum(0);
		watermarkLevel.setMaximum(getMaxWatermark());
		watermarkLevel.setMinimum(getMinWatermark());
		watermarkLevel.setIncrement(8);
		// A page step is one sixteenth of the selected buffer size, for example 64 for a 1 KB
		// buffer. A single step moves by 8.
		watermarkLevel.setPageIncrement(mtbPointer.bufferSizes[mtbPointer.sizeIndex]/16);
		GridData data = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		data.widthHint = 300;
		watermarkLevel.setLayoutData(data);

		watermarkValueLabel = new Label(watermarkGroup, SWT.NONE);
		SelectionListener theSelectionListener = new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				refreshWatermarkLabel();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}

		};
		watermarkLevel.addSelectionListener(theSelectionListener);

		// The stored watermark is clamped into the current range before it becomes the slider
		// position.
		watermarkLevel.setSelection(checkedWatermark(watermark));
		theSelectionListener.widgetSelected(null);
		watermarkValueLabel.setText(String.format("0x%08x      ", mtb.calculateSRamAddress(watermarkLevel.getSelection())));

		autoHaltButton = new Button(watermarkGroup, SWT.CHECK);
		autoHaltButton.setText("Halt target on match");
		autoHaltButton.setToolTipText("Halt target when pointer matches watermark level.");
		GridData buttonData = new GridData();
		buttonData.horizontalAlignment = SWT.FILL;
		buttonData.horizontalSpan = 2;
		autoHaltButton.setLayoutData(buttonData);
		autoHaltButton.setSelection(autoHalt);

		autoResumeButton = new Button(watermarkGroup, SWT.CHECK);
		autoResumeButton.setText("Auto resume");
		autoResumeButton.setToolTipText("Automatically download MTB content after an auto halt, and then resume the target.");
		buttonData = new GridData();
		buttonData.horizontalAlignment = SWT.FILL;
		buttonData.horizontalSpan = 2;
		autoResumeButton.setLayoutData(buttonData);
		autoResumeButton.setSelection(autoResume);


		autoStopButton = new Button(watermarkGroup, SWT.CHECK);
		autoStopButton.setText("Stop trace collection on match");
		autoStopButton.setToolTipText("Automatically stop trace collection when MTB level reaches watermark.");
		buttonData = new GridData();
		buttonData.horizontalAlignment = SWT.FILL;
		buttonData.horizontalSpan = 2;
		autoStopButton.setLayoutData(buttonData);
		autoStopButton.setSelection(autoStop);

	}

	private void refreshWatermarkLabel() {
		watermarkValueLabel.setText(String.format("0x%08x      ", mtb.calculateSRamAddress(watermarkLevel.getSelection())));
	}

	private int checkedWatermark(int theWatermark) {
		// Clamps into the pointer range. For example, with a range of 0x400 to 0x7ff, a value of
		// 0x100 becomes 0x400 and 0x900 becomes 0x7ff.
		if (theWatermark< getMinWatermark()) return getMinWatermark();
		else if (theWatermark > getMaxWatermark()) return getMaxWatermark();
		return theWatermark;
	}

	public void updateModelFromTarget(MtbCoreSightComponent mtb) {
		watermark 	= mtb.getWatermark();
		autoHalt 	= mtb.getAutoHalt();
		autoStop 	= mtb.getAutoStop();
		autoResume 	= mtb.isAutoResume();
	}

	public void updateModelFromDialog() {
		// Slider and check box states are copied into the model fields and then pushed to the
		// component. No other method here writes to the component.
		watermark = watermarkLevel.getSelection();
		autoStop = autoStopButton.getSelection();
		autoHalt = autoHaltButton.getSelection();
		autoResume = autoResumeButton.getSelection();
		mtb.setWatermark(watermark);
		mtb.setAutoHalt(autoHalt);
		mtb.setAutoStop(autoStop);
		mtb.setAutoResume(autoResume);
	}



	private int getMinWatermark() {
		// The lowest allowed offset is the start of the buffer chosen in the pointer block.
		return mtbPointer.relative;
	}

	private int getMaxWatermark() {
		// Sets every bit that the actual mask leaves clear, which gives the last offset in the
		// buffer. For example, relative 0x400 with an inverted mask of 0x3ff gives a maximum of
		// 0x7ff.
		return (mtbPointer.relative | ~mtb.getActualMask());
	}

	/**
	 * Called when the buffer size or location is changed in the UI so that the
	 * watermark control can be re scaled.
	 * The slider position is preserved as a fraction of its range so that the
	 * display will scale gradually.
	 */
	public void updateOnPointerChange() {
		// Keeps the slider at the same share of its range. For example, position 300 in 0 to 1000
		// is 0.3, and in a new range of 1000 to 1800 it becomes 0.3 × 800 + 1000 = 1240.
		double fraction = (double)(watermarkLevel.getSelection() - watermarkLevel.getMinimum()) / (watermarkLevel.getMaximum() - watermarkLevel.getMinimum());
		// As in the constructor, the minimum drops to 0 so the new maximum is accepted before the
		// new minimum is applied.
		watermarkLevel.setMinimum(0);
		int max = getMaxWatermark();
		int min = getMinWatermark();
		watermarkLevel.setMaximum(max);
		watermarkLevel.setMinimum(min);
		int newSelection = (int)(((max -min) * fraction)) + min;
		watermarkLevel.setSelection(newSelection);
		// This uses the size combo's current selection, not the pointer's sizeIndex, because
		// sizeIndex is set only when the pointer reads from the target.
		watermarkLevel.setPageIncrement(mtbPointer.bufferSizes[mtbPointer.sizeCombo.getSelectionIndex()]/16);
		refreshWatermarkLabel();
	}

}
