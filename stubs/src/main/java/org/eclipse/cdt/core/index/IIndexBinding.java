// Stand-in for CDT's IIndexBinding: a binding found in the index.
package org.eclipse.cdt.core.index;

import org.eclipse.cdt.core.dom.ast.IBinding;

public interface IIndexBinding extends IBinding {
}
