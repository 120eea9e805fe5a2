package com.fenvavio.etmetb.dialog.mtb;

import com.fenvavio.etmetb.Activator;
import com.fenvavio.etmetb.configure.coresight.MtbCoreSightComponent;
import com.fenvavio.utils.general.Reporter;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * Size and location controls for the MTB buffer. Every combo change is written straight to the MTB
 * model, and the watermark is told to rescale.
 */
public class MtbPointer {

	Combo sizeCombo;
	Combo startCombo;
	Group pointerGroup;

	Integer relative;
	Integer maskLen;
	Integer sizeIndex;
	Integer locationIndex;
	String[] bufferSizesString;
	int[] bufferSizes;

	final MtbCoreSightComponent mtb;
	MtbWatermark mtbWatermark;

	public MtbPointer( Composite parent, String name, MtbCoreSightComponent mtb) {
		this.mtb = mtb;
		// Must run before updateModelFromTarget, which checks sizeIndex against bufferSizes.length
		// and divides by bufferSizes[sizeIndex].
		buildBufferSizes();
		updateModelFromTarget(mtb);
		pointerGroup = new Group(parent, SWT.NONE);
		pointerGroup.setText(name);
		pointerGroup.setLayout(new GridLayout(2, false));

		Label sizeLabel = new Label(pointerGroup, SWT.NONE);
		sizeLabel.setText("Size of buffer");
		sizeCombo = new Combo(pointerGroup, SWT.READ_ONLY);
		sizeCombo.setItems(bufferSizesString);
		sizeCombo.select(sizeIndex);

		Label startLabel = new Label(pointerGroup, SWT.NONE);
		startLabel.setText("Location of buffer");
		startCombo = new Combo(pointerGroup, SWT.READ_ONLY);
		startCombo.setItems(getStartStrings(bufferSizes[sizeIndex]));
		startCombo.select(locationIndex);

		sizeCombo.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				int sizeIndex = sizeCombo.getSelectionIndex();
				if (sizeIndex == -1) return;
				startCombo.setItems(getStartStrings(bufferSizes[sizeIndex]));
				// The location list is rebuilt, so it goes back to the first block; the old index
				// may not exist at the new size.
				startCombo.select(0);
				// The largest size is at index 0, so the mask length counts up from the smallest
				// block. With AWIDTH 15 there are 11 sizes: 16 KB gives mask length 10 and 16 B
				// gives 0.
				maskLen = sizeCombo.getItemCount()-1 - sizeCombo.getSelectionIndex();
				MtbPointer.this.mtb.setMask(maskLen);
				if (mtbWatermark != null) 	mtbWatermark.updateOnPointerChange();
			}
		});

		startCombo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				int wrapIndex = startCombo.getSelectionIndex();
				if (wrapIndex == -1) return;
				// Offset is block index times block size, e.g. index 3 with 1 KB blocks gives
				// 0xC00.
				relative = wrapIndex * bufferSizes[sizeCombo.getSelectionIndex()];
				MtbPointer.this.mtb.setRelativePointer(relative);
				if (mtbWatermark != null) 	mtbWatermark.updateOnPointerChange();
			}
		});

	}

	public void updateModelFromTarget(MtbCoreSightComponent mtb) {
		relative = mtb.getRelativePointer();
		maskLen = mtb.getMaskLength();
		// Reverses the mask mapping: AWIDTH 15 with mask length 10 gives index 0 (16 KB).
		int theSizeIndex = mtb.getAWidth() - (maskLen +5);
		if (theSizeIndex < 0 || theSizeIndex >= bufferSizes.length) {
			String message = "Error index out of range when calculating address size. Have AWIDTH:"+ mtb.getAWidth()+
					" Mask length:"+ maskLen +
					" SizeIndex:"+ theSizeIndex + " bufferSizes.length: "+  bufferSizes.length;
			Reporter.errorDialog("Error configuring MTB", "Unexpected address width",
					new Status(IStatus.ERROR, Activator.getDefault().getPluginID(), message));
			// The error dialog is shown first; the exception then aborts construction of the
			// pointer.
			throw new IllegalStateException(message);
		}
		this.sizeIndex = theSizeIndex;
		// Clears bits outside the actual mask and, when the buffer size is a power of two, keeps
		// the offset below it. The subtraction binds before the ands.
		int theRelative = relative & mtb.getActualMask() & mtb.getMaxNumberOfBytes()-1;
		this.locationIndex =  theRelative / bufferSizes[sizeIndex];
		this.relative =  theRelative;
	}

	public void updateModelFromDialog() {
		relative = startCombo.getSelectionIndex() * bufferSizes[sizeCombo.getSelectionIndex()];
		maskLen = sizeCombo.getItemCount()-1 - sizeCombo.getSelectionIndex();
		mtb.setMask(maskLen);
		mtb.setRelativePointer(relative);
		// Called only after the mask and offset are both set.
		mtb.setPointerToStartOfRange();
	}

	/**
	 * Fill the bufferSizes arrays with sizes of aligned blocks, from
	 * 2^(aWidth-1) bytes down to 16 bytes, where aWidth is the target's AWIDTH.
	 */
	private void buildBufferSizes() {
		int aWidth = mtb.getAWidth();
		// Holds AWIDTH-4 entries, from 2^(AWIDTH-1) down to 2^4 bytes, e.g. AWIDTH 15 gives 16 KB
		// down to 16 B. An AWIDTH below 4 makes a negative array size.
		bufferSizesString = new String[aWidth - 4];
		bufferSizes = new int[aWidth - 4];
		int i = 0;
		for (int pow = aWidth -1; pow>3; pow--) {
			bufferSizes[i] = 1<<pow;
			bufferSizesString[i] = humanReadableByteCount(bufferSizes[i], false);
			i++;
		}
	}

	/**
	 * Little utility method to pretty print a long containing a size in bytes.
	 * @param bytes The size of interest.
	 * @param si	If true 1k = 1000 bytes. If false 1K = 1024 bytes.
	 * @return A string such as "1.4 KB" etc
	 */
	public String humanReadableByteCount(long bytes, boolean si) {
	    int unit = si ? 1000 : 1024;
	    if (bytes < unit) return bytes + " B";
	    // The exponent is the whole power of the unit, e.g. 16384 bytes gives exp 1 and "16.0 KB".
	    int exp = (int) (Math.log(bytes) / Math.log(unit));
	    String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + "";
	    return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	/**
	 * Build an array of strings each containing the start address of the range.
	 * The wrap block size is passed in.
	 * @param wrapSize The number of bytes each block (buffer) will wrap at.
	 * @return A list of strings giving start - end of each buffer range.
	 */
	private String[] getStartStrings(int wrapSize) {
		return buildStartStrings(wrapSize);
	}

	private String[] buildStartStrings(int wrapSize) {
		// One entry per block that fits in the buffer, showing its first and last SRAM address.
		int numberOfWraps = mtb.getMaxNumberOfBytes() / wrapSize;
		String[] theResult = new String[numberOfWraps];
		for (int i =0; i<numberOfWraps; i++) {
			theResult[i] = String.format("0x%08x - 0x%08x",
				mtb.calculateSRamAddress(i * wrapSize),
				mtb.calculateSRamAddress(((i+1) * wrapSize)-1));
		}
		return theResult;
	}

	public void setWatermark(MtbWatermark mtbWatermark) {
		this.mtbWatermark = mtbWatermark;
	}

}
