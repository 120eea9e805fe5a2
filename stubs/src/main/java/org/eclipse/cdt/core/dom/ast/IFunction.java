// Stand-in for CDT's IFunction: a binding that is a function.
package org.eclipse.cdt.core.dom.ast;

public interface IFunction extends IBinding {
}
