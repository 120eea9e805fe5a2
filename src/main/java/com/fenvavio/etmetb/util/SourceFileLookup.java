/*
 * Helps get from trace data to source code. findFile searches a project's CDT index for
 * definitions of a named function and keeps the definition file whose name matches, returning its
 * absolute filesystem path. openFileInEditorAtLineNumber opens a workspace file at a given line,
 * running on the UI thread.
 */
package com.fenvavio.etmetb.util;

import com.fenvavio.utils.general.Reporter;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.dom.ast.IFunction;
import org.eclipse.cdt.core.index.IIndex;
import org.eclipse.cdt.core.index.IIndexBinding;
import org.eclipse.cdt.core.index.IIndexFile;
import org.eclipse.cdt.core.index.IIndexManager;
import org.eclipse.cdt.core.index.IIndexName;
import org.eclipse.cdt.core.index.IndexFilter;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

//------------------------------------------------------------------------------
public class SourceFileLookup {
//------------------------------------------------------------------------------

  private SourceFileLookup() {
    // Non-instantiable class
  }

  /**
   * Returns at once. The editor opens later on the UI thread, and the caller gets no success or
   * failure result.
   */
  public static  void openFileInEditorAtLineNumber(final IResource file,final int lineNumber) {
    Display display = PlatformUI.getWorkbench().getDisplay();

    if(display != null) {
      // asyncExec makes the call usable from any thread, because the page and editor calls inside
      // must run on the display thread.
      display.asyncExec(new Runnable() {
        @Override
        public void run() {
          // The page is read inside the runnable, so it is the page that is active when the
          // runnable runs.
          IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
          // Try to opens the associated editor with the given line highlighted
          try {
            // Create a marker with line number information:
            final IMarker marker;
            // A temporary marker carries the line number, because IDE.openEditor positions the
            // editor from the marker's attributes.
            marker = file.createMarker(IMarker.MARKER);
            try {
              marker.setAttribute(IMarker.LINE_NUMBER, lineNumber);
              // Open the editor and show the marker
              IDE.openEditor(page, marker,false);
            } finally {
              // Removed after opening, or after a failure to open, so no lasting marker is left on the file.
              marker.delete();
            }
          } catch(Exception e) {
            // Ignore: the editor could not be opened
          }
        }
      });
    }


  }

  public static IPath findFile(ICProject project, String function, String partialPath) {

    IIndexManager indexManager = CCorePlugin.getIndexManager();
    List<IPath> possibles = new ArrayList<>();
    try {
      IIndex index = indexManager.getIndex(project, 1);
      // Records whether the lock was taken, so finally releases it only after a successful
      // acquire; an interrupted acquire leaves it false.
      boolean locked = false;
      try {
        index.acquireReadLock();
        locked = true;
        // Matches every declared binding with exactly this simple name, of any kind; the loop
        // below keeps only functions.
        IIndexBinding[] candidates = index.findBindings(function.toCharArray(), IndexFilter.ALL_DECLARED, new NullProgressMonitor() );

        for(int id = 0; id < candidates.length; id++) {
          IIndexBinding binding = candidates[id];
          if(binding instanceof IFunction) {
            IFunction func = (IFunction) binding;
            // Asks for definitions only, so declarations in headers add no candidates.
            IIndexName[] names = index.findNames(func,IIndex.FIND_DEFINITIONS);
            for(int nid = 0; nid < names.length; ++nid) {
              IIndexName name = names[nid];
              IIndexFile where = name.getFile();
              if(where != null) {

                String partial = where.getLocation().getFullPath(); // Looks to be workspace relative
                if(partial == null)
                  continue; // A file outside the workspace has no workspace path.
                IWorkspace workspace = ResourcesPlugin.getWorkspace();
                // Prefixes the workspace root location to the workspace path; for example, root
                // /ws and /proj/src/a.c give /ws/proj/src/a.c.
                IPath absolutePath = workspace.getRoot().getLocation().append(partial);

                // partialPath is compared only with the last path segment, so it must be a bare
                // file name such as main.c. A path is added once per matching definition, so two
                // definitions in one file count as two candidates.
                if(absolutePath.lastSegment().equals(partialPath))
                  possibles.add(absolutePath);

              }
            }
          }
        }

      } catch (InterruptedException e) {
        // An interrupted lock wait is logged, and the method goes on with whatever candidates it
        // has, which is none when the wait fails.
        Reporter.log("com.fenvavio.etmetb","SourceFileLookup#findFile: Interupted whilst looking up source file",e);
      }finally {
        if(locked) {
          index.releaseReadLock();
        }
      }
    } catch (CoreException e) {
      // Index errors are logged too; paths gathered before the error are still used in the
      // decision below.
      Reporter.log("com.fenvavio.etmetb","SourceFileLookup#findFile: Core Exception whilst looking up source file",e);
    }
    // Null means either no match or more than one match; a path is returned only when exactly one
    // candidate exists.
    if(possibles.isEmpty())
      return null;
    if(possibles.size() == 1)
      return possibles.get(0);
    // The candidates go only to the log; the caller just sees null.
    Reporter.log("Multiple candidates when looking up source by partial filename and function\n" + possibles);
    return null;
  }

}
