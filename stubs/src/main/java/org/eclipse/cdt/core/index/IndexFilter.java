// Stand-in for CDT's IndexFilter: selects which bindings an index search returns.
package org.eclipse.cdt.core.index;

import org.eclipse.cdt.core.dom.ast.IBinding;

public class IndexFilter {

	/** Every binding the project declares or defines. */
	public static final IndexFilter ALL_DECLARED = new IndexFilter();

	/**
	 * Accepts every binding, so ALL_DECLARED filters nothing here; CDT's ALL_DECLARED drops
	 * bindings that have no declaration.
	 */
	public boolean acceptBinding(IBinding binding) {
		return true;
	}
}
