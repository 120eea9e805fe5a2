/*
 * Checks that EventSection's widgets and validation follow the ETMEvent most recently given to
 * setEvent. The And and Or radios show the Boolean function, and the simple tab shows whether the
 * event is on the hard-wired resource. validate reports a missing resource B. Each test gets a new
 * shell and a section built for function A on the hard-wired resource.
 */
package com.fenvavio.etmetb.views.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvavio.etmetb.configure.ETMEvent;
import com.fenvavio.etmetb.constants.resources.ResBooleanFunction;
import com.fenvavio.etmetb.constants.resources.ResourceIdentifier;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/** Needs a display: run under Xvfb (xvfb-run -a mvn ...). */
public class EventSectionTest {

	private Shell shell;
	private EventSection section;

	@Before
	public void createSection() {
		Assume.assumeTrue("needs a display", System.getenv("DISPLAY") != null);
		// A section's layout asks Platform for the OS, which outside OSGi is this property.
		System.setProperty("osgi.os", "linux");
		shell = new Shell(Display.getDefault());
		section = new EventSection(new ETMEvent(ResBooleanFunction.A, ResourceIdentifier.HARD_WIRED, null), new FormToolkit(shell.getDisplay()), null);
		section.create(shell, "Enable trace");
	}

	@After
	public void disposeShell() {
		// JUnit still runs @After when the assumption in @Before fails, and in that case shell is
		// null.
		if (shell != null) {
			shell.dispose();
		}
	}

	@Test
	public void validateChecksTheEventLastSet() {
		// The starting event needs only resource A, so validate answers null; A_AND_B with no
		// resource B gives the message.
		assertNull(section.validate(new StringBuffer()));
		section.setEvent(new ETMEvent(ResBooleanFunction.A_AND_B, ResourceIdentifier.COUNTER_1, null));
		assertEquals("Resource B must be set for this function", section.validate(new StringBuffer()));
	}

	@Test
	public void orAndRadiosShowTheFunction() {
		section.setEvent(new ETMEvent(ResBooleanFunction.NOT_A_OR_B, ResourceIdentifier.COUNTER_1, ResourceIdentifier.COUNTER_2));
		assertTrue(section.btnOr.getSelection());
		assertFalse(section.btnAnd.getSelection());
		section.setEvent(new ETMEvent(ResBooleanFunction.A_AND_B, ResourceIdentifier.COUNTER_1, ResourceIdentifier.COUNTER_2));
		assertFalse(section.btnOr.getSelection());
		assertTrue(section.btnAnd.getSelection());
	}

	@Test
	public void simpleTabFollowsAnEventOnANormalResource() {
		section.setEvent(new ETMEvent(ResBooleanFunction.A, ResourceIdentifier.HARD_WIRED, null));
		assertTrue(section.simpleEnableButton.getSelection());
		// With COUNTER_1 in place of the hard-wired resource, neither simple button stays selected
		// and the label says one resource is used.
		section.setEvent(new ETMEvent(ResBooleanFunction.A, ResourceIdentifier.COUNTER_1, null));
		assertFalse(section.simpleEnableButton.getSelection());
		assertFalse(section.simpleDisableButton.getSelection());
		assertEquals("(configured using one resource)", section.simpleMessageLabel.getText());
	}
}
