/*
 * Stand-in for the maker's Reporter (com.fenvavio.utils): static helpers for tracing, the Eclipse
 * log, message and error dialogs and the status line, usable from any thread.
 */
package com.fenvavio.utils.general;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Reporting helpers. Outside an OSGi framework (plain unit tests) the log goes to System.err and
 * tracing is off.
 */
public final class Reporter {

	/** Plug-in id of the entries logged without one. */
	private static final String STUBS_ID = "com.fenvavio.etmetb.stubs"; //$NON-NLS-1$

	private Reporter() {
	}

	/**
	 * Writes message to System.out when the debug option "&lt;id&gt;/debug" is on (Eclipse started
	 * with -debug and that option set).
	 */
	public static void trace(String id, String message) {
		if (FrameworkUtil.getBundle(Reporter.class) != null && Platform.getDebugBoolean(id + "/debug")) { //$NON-NLS-1$
			System.out.println("[" + id + "] " + message); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Traces the throwable with its stack trace.
	 */
	public static void trace(String id, Throwable e) {
		StringWriter text = new StringWriter();
		e.printStackTrace(new PrintWriter(text));
		trace(id, text.toString());
	}

	public static void log(Throwable e) {
		log(STUBS_ID, e.toString(), e);
	}

	public static void log(String message) {
		log(new Status(IStatus.WARNING, STUBS_ID, message));
	}

	public static void log(String id, String message, Throwable e) {
		log(new Status(IStatus.ERROR, id, message, e));
	}

	/**
	 * Logs e as an error that arose in where (e.g. a class name).
	 */
	public static void reportException(String where, Throwable e) {
		log(STUBS_ID, where + ": " + e, e); //$NON-NLS-1$
	}

	private static void log(IStatus status) {
		Bundle bundle = FrameworkUtil.getBundle(Reporter.class);
		if (bundle != null) {
			ILog log = Platform.getLog(bundle);
			log.log(status);
		} else {
			System.err.println(status);
			if (status.getException() != null) {
				status.getException().printStackTrace();
			}
		}
	}

	/**
	 * Opens a message box on the UI thread and waits for the answer. Severities, as the callers use
	 * them: 1 a yes/no question, 2 an error, 3 a warning, 4 information, anything else a plain message.
	 *
	 * @return true when the user answered OK or Yes
	 */
	public static boolean showMessageBox(String title, String message, int severity) {
		final int kind;
		switch (severity) {
		case 1:
			kind = MessageDialog.QUESTION;
			break;
		case 2:
			kind = MessageDialog.ERROR;
			break;
		case 3:
			kind = MessageDialog.WARNING;
			break;
		case 4:
			kind = MessageDialog.INFORMATION;
			break;
		default:
			kind = MessageDialog.NONE;
		}
		boolean[] answer = new boolean[1];
		Display.getDefault().syncExec(() -> answer[0] = MessageDialog.open(kind, getShell(), title, message, SWT.NONE));
		return answer[0];
	}

	/**
	 * Opens an error dialog for status on the UI thread.
	 */
	public static void errorDialog(String title, String message, IStatus status) {
		Display.getDefault().syncExec(() -> ErrorDialog.openError(getShell(), title, message, status));
	}

	/**
	 * Opens an error dialog for e, as an error status of plug-in id with the given status code.
	 */
	public static void errorDialog(String id, String title, String message, Throwable e, int code) {
		String detail = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
		errorDialog(title, message, new Status(IStatus.ERROR, id, code, detail, e));
	}

	/**
	 * Shows message on the active part's status line, as an error or a plain message; null clears it.
	 */
	public static void statusMessage(String message, boolean error) {
		Display.getDefault().syncExec(() -> {
			IWorkbenchWindow window = PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getActiveWorkbenchWindow() : null;
			IWorkbenchPage page = window == null ? null : window.getActivePage();
			IWorkbenchPart part = page == null ? null : page.getActivePart();
			IStatusLineManager statusLine = null;
			if (part instanceof IViewPart) {
				statusLine = ((IViewPart) part).getViewSite().getActionBars().getStatusLineManager();
			} else if (part instanceof IEditorPart) {
				statusLine = ((IEditorPart) part).getEditorSite().getActionBars().getStatusLineManager();
			}
			if (statusLine == null) {
				return;
			}
			if (error) {
				statusLine.setErrorMessage(message);
			} else {
				statusLine.setErrorMessage(null);
				statusLine.setMessage(message);
			}
		});
	}

	/**
	 * @return the active workbench window's shell, else the display's active shell (may be null)
	 */
	public static Shell getShell() {
		Shell[] shell = new Shell[1];
		Display.getDefault().syncExec(() -> {
			IWorkbenchWindow window = PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getActiveWorkbenchWindow() : null;
			shell[0] = window != null ? window.getShell() : Display.getDefault().getActiveShell();
		});
		return shell[0];
	}
}
