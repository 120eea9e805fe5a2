// Stand-in for CDT's DMContexts: helpers that walk a data-model context and its ancestors.
package org.eclipse.cdt.dsf.datamodel;

public class DMContexts {

	private DMContexts() {
	}

	/**
	 * @return ctx itself if it is of the given type, else the first such ancestor found depth
	 *         first through the parents; null if there is none or ctx is null
	 */
	@SuppressWarnings("unchecked")
	public static <V extends IDMContext> V getAncestorOfType(IDMContext ctx, Class<V> ancestorType) {
		if (ctx == null) {
			return null;
		}
		if (ancestorType.isInstance(ctx)) {
			return (V) ctx;
		}
		for (IDMContext parent : ctx.getParents()) {
			V found = getAncestorOfType(parent, ancestorType);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
