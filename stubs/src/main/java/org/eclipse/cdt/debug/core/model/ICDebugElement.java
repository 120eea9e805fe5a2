// Stand-in for CDT's ICDebugElement: a debug element of CDT's own (CDI) debug model.
package org.eclipse.cdt.debug.core.model;

import org.eclipse.debug.core.model.IDebugElement;

public interface ICDebugElement extends IDebugElement {
}
