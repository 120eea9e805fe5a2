// Stand-in for CDT's legacy MI2CDIException: an MI failure reported as a CDI one.
package org.eclipse.cdt.debug.mi.core.cdi;

import org.eclipse.cdt.debug.core.cdi.CDIException;
import org.eclipse.cdt.debug.mi.core.MIException;

public class MI2CDIException extends CDIException {

	private static final long serialVersionUID = 1L;

	public MI2CDIException(MIException e) {
		super(e.getMessage());
		initCause(e);
	}
}
