// Stand-in for CDT's DsfRunnable: the base class of tasks given to a DSF executor.
package org.eclipse.cdt.dsf.concurrent;

public abstract class DsfRunnable implements Runnable {
}
