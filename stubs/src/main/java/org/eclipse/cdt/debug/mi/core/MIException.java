// Stand-in for CDT's legacy MIException: a failed exchange with GDB in the legacy MI layer.
package org.eclipse.cdt.debug.mi.core;

public class MIException extends Exception {

	private static final long serialVersionUID = 1L;

	public MIException(String message) {
		super(message);
	}

	public MIException(String message, Throwable cause) {
		super(message, cause);
	}
}
