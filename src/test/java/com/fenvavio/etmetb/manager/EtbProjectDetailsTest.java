/*
 * Checks that EtbProjectDetails.setEtbBase accepts hexadecimal text for any value that fits in 32
 * unsigned bits and rejects the rest without changing the stored base. The project is a proxy
 * whose location is a new temporary directory.
 */
package com.fenvavio.etmetb.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvavio.etmetb.configure.Features;

import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.junit.Test;

public class EtbProjectDetailsTest {

	@Test
	public void etbBaseAcceptsAnyUnsigned32BitValue() throws Exception {
		Path location = new Path(Files.createTempDirectory("etbbase").toString());
		IProject project = (IProject) Proxy.newProxyInstance(IProject.class.getClassLoader(), new Class<?>[] { IProject.class },
				(p, m, a) -> m.getName().equals("getLocation") ? location : null);
		EtbProjectDetails details = new EtbProjectDetails(project);
		details.setFeatures(new Features(3, 4, null, null, null, null));

		assertTrue(details.setEtbBase("0xE0042000"));
		assertEquals(0xE0042000, details.getEtbBase());
		assertTrue(details.setEtbBase("0xFFFFFFFF"));
		// getEtbBase returns an int, so a value of 0x80000000 or above comes back negative with
		// the same bits: 0xFFFFFFFF reads as -1.
		assertEquals(-1, details.getEtbBase());
		assertFalse(details.setEtbBase("0x100000000"));
		assertFalse(details.setEtbBase("-1"));
		// The base is still -1 from 0xFFFFFFFF, because both rejected strings left the stored base
		// alone.
		assertEquals(-1, details.getEtbBase());
	}
}
