// Stand-in for CDT's IBinding: a named entity (function, variable...) of a C program.
package org.eclipse.cdt.core.dom.ast;

public interface IBinding {

	String getName();
}
