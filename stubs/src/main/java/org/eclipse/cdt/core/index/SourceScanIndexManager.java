// Stand-in for CDT's index manager: instead of a parsed database, each index reads the project's
// C and assembler sources when asked where a function is defined.
package org.eclipse.cdt.core.index;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.dom.ast.IBinding;
import org.eclipse.cdt.core.dom.ast.IFunction;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A function counts as defined in a .c or .h file holding "name(params) {" after a type (the
 * name not inside parentheses, the parameters without ';', braces or parentheses), and in a .s
 * or .S file holding the label "name:" at the start of a line.
 */
public class SourceScanIndexManager implements IIndexManager {

	private static final Set<String> C_EXTENSIONS = Set.of("c", "h"); //$NON-NLS-1$ //$NON-NLS-2$
	private static final Set<String> ASM_EXTENSIONS = Set.of("s", "S"); //$NON-NLS-1$ //$NON-NLS-2$
	private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$.]*"); //$NON-NLS-1$

	/** A function and the files that define it. */
	private static class FunctionBinding implements IIndexBinding, IFunction {
		final String fName;
		final List<IFile> fDefiningFiles;

		FunctionBinding(String name, List<IFile> files) {
			fName = name;
			fDefiningFiles = files;
		}

		@Override
		public String getName() {
			return fName;
		}
	}

	/** One definition: the file that holds it. */
	private static class Definition implements IIndexName, IIndexFile, IIndexFileLocation {
		final IFile fFile;

		Definition(IFile file) {
			fFile = file;
		}

		@Override
		public IIndexFile getFile() {
			return this;
		}

		@Override
		public IIndexFileLocation getLocation() {
			return this;
		}

		@Override
		public String getFullPath() {
			return fFile.getFullPath().toString();
		}
	}

	/** The index of one project. */
	private static class ProjectIndex implements IIndex {
		private final IProject fProject;
		private final ReentrantReadWriteLock fLock = new ReentrantReadWriteLock();

		ProjectIndex(IProject project) {
			fProject = project;
		}

		@Override
		public void acquireReadLock() throws InterruptedException {
			fLock.readLock().lockInterruptibly();
		}

		@Override
		public void releaseReadLock() {
			fLock.readLock().unlock();
		}

		@Override
		public IIndexBinding[] findBindings(char[] name, IndexFilter filter, IProgressMonitor monitor) throws CoreException {
			String function = new String(name);
			if (!IDENTIFIER.matcher(function).matches() || !fProject.isAccessible()) {
				return new IIndexBinding[0];
			}
			String quoted = Pattern.quote(function);
			Pattern cDefinition = Pattern.compile(
					"(?m)(?:^|[\\w*])[ \\t*]*(?<![\\w$])" + quoted + "\\s*\\([^;{}()]*\\)\\s*\\{"); //$NON-NLS-1$ //$NON-NLS-2$
			Pattern asmLabel = Pattern.compile("(?m)^[ \\t]*" + quoted + ":"); //$NON-NLS-1$ //$NON-NLS-2$
			List<IFile> files = new ArrayList<IFile>();
			fProject.accept(proxy -> {
				if (proxy.getType() == IResource.FILE) {
					String ext = proxy.getName().substring(proxy.getName().lastIndexOf('.') + 1);
					boolean c = C_EXTENSIONS.contains(ext);
					if (c || ASM_EXTENSIONS.contains(ext)) {
						IFile file = (IFile) proxy.requestResource();
						if ((c ? cDefinition : asmLabel).matcher(read(file)).find()) {
							files.add(file);
						}
					}
				}
				return true;
			}, IResource.NONE);
			FunctionBinding binding = new FunctionBinding(function, files);
			// At most one binding, and only when some file holds a body. A function that is only
			// declared, such as a prototype in a header, gives none here, though CDT's index would
			// return it.
			if (files.isEmpty() || !filter.acceptBinding(binding)) {
				return new IIndexBinding[0];
			}
			return new IIndexBinding[] { binding };
		}

		@Override
		public IIndexName[] findNames(IBinding binding, int flags) {
			// Only definitions, and only for bindings made by this index; CDT also answers
			// FIND_DECLARATIONS and FIND_REFERENCES.
			if (!(binding instanceof FunctionBinding) || (flags & FIND_DEFINITIONS) == 0) {
				return new IIndexName[0];
			}
			List<IIndexName> names = new ArrayList<IIndexName>();
			for (IFile file : ((FunctionBinding) binding).fDefiningFiles) {
				names.add(new Definition(file));
			}
			return names.toArray(new IIndexName[0]);
		}

		private static String read(IFile file) throws CoreException {
			try (InputStream in = file.getContents(true)) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				in.transferTo(out);
				return new String(out.toByteArray(), Charset.forName(file.getCharset()));
			} catch (IOException e) {
				throw new CoreException(new Status(IStatus.ERROR, "org.eclipse.cdt.core", //$NON-NLS-1$
						"Cannot read " + file.getFullPath(), e)); //$NON-NLS-1$
			}
		}
	}

	/**
	 * @param options
	 *            CDT's index options; ignored
	 */
	@Override
	public IIndex getIndex(ICProject project, int options) throws CoreException {
		// A new index on every call, and it reads the saved sources again at each findBindings,
		// where CDT answers from the database its indexer keeps.
		return new ProjectIndex(project.getProject());
	}
}
