// Stand-in for CDT's IDisassemblyPartCallback: what CDT's disassembly view offers to scroll to an
// address.
package org.eclipse.cdt.debug.internal.ui.disassembly.dsf;

import java.math.BigInteger;

public interface IDisassemblyPartCallback {

	void gotoAddress(BigInteger address);
}
