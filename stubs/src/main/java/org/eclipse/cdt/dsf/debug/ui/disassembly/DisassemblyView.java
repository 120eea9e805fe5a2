/*
 * Stand-in for CDT's Disassembly view (id org.eclipse.cdt.dsf.debug.ui.disassembly.view): a plain text view
 * that, asked to go to an address, shows GDB's disassembly around it in the selected debug session.
 */
package org.eclipse.cdt.dsf.debug.ui.disassembly;

import com.fenvavio.etmetb.stubs.StubsActivator;

import java.math.BigInteger;

import org.eclipse.cdt.debug.internal.ui.disassembly.dsf.IDisassemblyPartCallback;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IDisassembly.IDisassemblyDMContext;
import org.eclipse.cdt.dsf.debug.service.IInstruction;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataDisassembleInfo;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

/**
 * GDB's disassembly around an address, as text.
 */
public class DisassemblyView extends ViewPart implements IDisassemblyPartCallback {

	/** The view's id. */
	public static final String ID = "org.eclipse.cdt.dsf.debug.ui.disassembly.view"; //$NON-NLS-1$

	private Text fText;

	@Override
	public void createPartControl(Composite parent) {
		fText = new Text(parent, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
		fText.setFont(JFaceResources.getTextFont());
	}

	@Override
	public void setFocus() {
		fText.setFocus();
	}

	/** Shows the instructions from 16 bytes before to 32 bytes after the address, the address marked. */
	@Override
	public void gotoAddress(final BigInteger address) {
		IAdaptable debugContext = DebugUITools.getDebugContext();
		IDMContext dmc = debugContext == null ? null : debugContext.getAdapter(IDMContext.class);
		DsfSession session = dmc == null ? null : DsfSession.getSession(dmc.getSessionId());
		if (session == null) {
			show("No debug session is selected."); //$NON-NLS-1$
			return;
		}
		DsfServicesTracker tracker = new DsfServicesTracker(StubsActivator.getContext(), session.getId());
		final IGDBControl control = tracker.getService(IGDBControl.class);
		tracker.dispose();
		if (control == null) {
			show("The debug session has no GDB."); //$NON-NLS-1$
			return;
		}
		IDisassemblyDMContext disContext = DMContexts.getAncestorOfType(dmc, IDisassemblyDMContext.class);
		// Only a fixed range, from 16 bytes before to 32 bytes after the address, is fetched and
		// shown as plain text in this stub; CDT's Disassembly view scrolls through the address
		// space and shows source lines and rulers.
		BigInteger start = address.subtract(BigInteger.valueOf(16)).max(BigInteger.ZERO);
		BigInteger end = address.add(BigInteger.valueOf(32));
		final ICommand<MIDataDisassembleInfo> command = control.getCommandFactory().createMIDataDisassemble(disContext,
				"0x" + start.toString(16), "0x" + end.toString(16), false); //$NON-NLS-1$ //$NON-NLS-2$
		show(String.format("Disassembling at 0x%x ...", address)); //$NON-NLS-1$
		session.getExecutor().execute(() -> control.queueCommand(command,
				new DataRequestMonitor<MIDataDisassembleInfo>(session.getExecutor(), null) {
					@Override
					protected void handleCompleted() {
						show(isSuccess() ? format(getData().getMIAssemblyCode(), address)
								: String.format("0x%x: %s", address, getStatus().getMessage())); //$NON-NLS-1$
					}
				}));
	}

	private static String format(IInstruction[] instructions, BigInteger address) {
		StringBuilder sb = new StringBuilder();
		for (IInstruction i : instructions) {
			String function = i.getFuntionName() == null || i.getFuntionName().isEmpty() ? "" //$NON-NLS-1$
					: "<" + i.getFuntionName() + "+" + i.getOffset() + ">"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			sb.append(String.format("%s0x%08x %-16s %s%n", address.equals(i.getAdress()) ? "=> " : "   ", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					i.getAdress(), function, i.getInstruction().replace('\t', ' ')));
		}
		return sb.toString();
	}

	private void show(final String text) {
		if (fText == null || fText.isDisposed()) {
			return;
		}
		fText.getDisplay().asyncExec(() -> {
			if (!fText.isDisposed()) {
				fText.setText(text);
				// the marked line a little below the top
				int marked = text.substring(0, Math.max(0, text.indexOf("=> "))).split("\n", -1).length - 1; //$NON-NLS-1$ //$NON-NLS-2$
				fText.setTopIndex(Math.max(0, marked - 2));
			}
		});
	}
}
