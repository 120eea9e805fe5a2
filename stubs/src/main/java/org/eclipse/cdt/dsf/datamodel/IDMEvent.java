// Stand-in for CDT's IDMEvent: a DSF service event about a data-model context.
package org.eclipse.cdt.dsf.datamodel;

public interface IDMEvent<V extends IDMContext> {

	V getDMContext();
}
