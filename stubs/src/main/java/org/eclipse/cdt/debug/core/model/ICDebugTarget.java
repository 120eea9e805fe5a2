// Stand-in for CDT's ICDebugTarget: the debug target of CDT's legacy CDI debugger. The stand-in
// host's targets are DSF ones, so none of these exist at run time.
package org.eclipse.cdt.debug.core.model;

import org.eclipse.debug.core.model.IDebugTarget;

public interface ICDebugTarget extends IDebugTarget, ICDebugElement {
}
