/*
 * Checks that the start and stop buttons of different comparators in a StartStopFormItem do not
 * act as one radio group. The form opens in a real shell and its buttons are collected in child
 * order. They are clicked through the window system with posted mouse events, and the event loop
 * is pumped after each step.
 */
package com.fenvavio.etmetb.views.form;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.junit.Assume;
import org.junit.Test;

/** Needs a display: run under Xvfb (xvfb-run -a mvn ...). */
public class StartStopFormItemTest {

	/**
	 * Walks the widget tree depth first and adds buttons in getChildren order, the order the
	 * indexes below rely on.
	 */
	private static void buttons(Control control, List<Button> found) {
		if (control instanceof Button) {
			found.add((Button) control);
		} else if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				buttons(child, found);
			}
		}
	}

	/**
	 * Pumps events for half a second, whether or not any are pending, so that posted input and
	 * layout have time to arrive and be handled.
	 */
	private static void settle(Display display) {
		long end = System.currentTimeMillis() + 500;
		while (System.currentTimeMillis() < end) {
			display.readAndDispatch();
		}
	}

	/** Clicks the button as a user does, through the window system. */
	private static void click(Button button) {
		Display display = button.getDisplay();
		// Display.post takes screen coordinates, so toDisplay converts the button's centre; the
		// button must already be laid out and visible.
		Point centre = button.toDisplay(button.getSize().x / 2, button.getSize().y / 2);
		Event event = new Event();
		event.type = SWT.MouseMove;
		event.x = centre.x;
		event.y = centre.y;
		display.post(event);
		// The down and up events carry no position, so they land where the pointer was just moved.
		for (int type : new int[] { SWT.MouseDown, SWT.MouseUp }) {
			event = new Event();
			event.type = type;
			event.button = 1;
			display.post(event);
		}
		settle(display);
	}

	@Test
	public void stopOfOneComparatorStaysWhenStartOfAnotherIsChosen() {
		Assume.assumeTrue("needs a display", System.getenv("DISPLAY") != null);
		// A section's layout asks Platform for the OS, which outside OSGi is this property.
		System.setProperty("osgi.os", "linux");
		Shell shell = new Shell(Display.getDefault());
		try {
			shell.setLayout(new FillLayout());
			new StartStopFormItem(new FormToolkit(shell.getDisplay())).create(shell, "Start Stop block");
			shell.setSize(400, 300);
			// The shell must be open and settled before its buttons have sizes and screen
			// positions to click.
			shell.open();
			settle(shell.getDisplay());
			List<Button> found = new ArrayList<Button>();
			buttons(shell, found);
			// in grid order: comparator 1 start, stop; comparator 2 start, stop; ...
			Button stop1 = found.get(1);
			Button start2 = found.get(2);
			click(stop1);
			assertTrue(stop1.getSelection());
			click(start2);
			assertTrue(start2.getSelection());
			assertTrue("comparator 1's stop is still selected", stop1.getSelection());
		} finally {
			shell.dispose();
		}
	}
}
