package com.fenvavio.etmetb.views;

import com.fenvavio.etmetb.Activator;
import com.fenvavio.etmetb.SelectionProviderWrapper;
import com.fenvavio.etmetb.constants.Atom;
import com.fenvavio.etmetb.constants.ISyncReason;
import com.fenvavio.etmetb.decompress.ISyncPacket;
import com.fenvavio.etmetb.decompress.Packet;
import com.fenvavio.etmetb.decompress.TriggerPacket;
import com.fenvavio.etmetb.disassembler.DecompressedData;
import com.fenvavio.etmetb.disassembler.DisInstructionCache;
import com.fenvavio.etmetb.disassembler.Instruction;
import com.fenvavio.etmetb.disassembler.InstructionLite;
import com.fenvavio.etmetb.disassembler.InstructionRecord;
import com.fenvavio.etmetb.manager.EtbProjectDetails;
import com.fenvavio.etmetb.message.EtbMessage;
import com.fenvavio.etmetb.model.InstructionTableItem;
import com.fenvavio.etmetb.service.EtbService;
import com.fenvavio.etmetb.util.CommandHelper;
import com.fenvavio.etmetb.util.SourceFileLookup;
import com.fenvavio.utils.general.Reporter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.cdt.debug.core.model.ICDebugElement;
import org.eclipse.cdt.debug.core.model.ICDebugTarget;
import org.eclipse.cdt.debug.internal.ui.disassembly.dsf.IDisassemblyPartCallback;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.RuntimeProcess;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.contexts.DebugContextEvent;
import org.eclipse.debug.ui.contexts.IDebugContextListener;
import org.eclipse.debug.ui.contexts.IDebugContextManager;
import org.eclipse.debug.ui.contexts.IDebugContextService;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.dialogs.SaveAsDialog;
import org.eclipse.ui.part.ViewPart;

/**
 * This is part of the view which shows what has happened.
 */
public class EtbView extends ViewPart implements IDebugContextListener, Observer
{
	/** The ID of the view as specified by the extension. */
	public static final String ID = "com.fenvavio.etmetb.views.EtbView";
	private TableViewer tableViewer;
	protected SelectionProviderWrapper selectionProviderWrapper;
	private boolean linkPacket2Instruction;
	private boolean linkInstruction2Packet;
	private boolean linkInstruction2Source;
	private boolean linkInstruction2Disassembly;
	private ColumnInfo[] columns;
	private EtbService fEtbService;
	private IMemento memento;
	private boolean fIsVisible;
	private DebugViewPartListener fPartListener;
	private static final String TAG_COL_INFO = "ColumnInfo";
	private static final String TAG_COL_NAME = "Name";
	private static final String TAG_COL_WIDTH = "width";
	private static final String TAG_COL_HIDE = "hide";
	private static final String TAG_COL_ORDER = "order";

	static class NameSorter extends ViewerSorter {
	}

	/**
	 * Called when this view becomes visible
	 */
	protected void becomesVisible()
	{
		// No context clears the service. A non-adaptable context keeps the previous one.
		Object lSelection = DebugUITools.getDebugContext();
		if (lSelection == null)
		{
			setEtbService(null);
		}
		else if (lSelection instanceof IAdaptable)
		{
			setEtbService(findEtbService((IAdaptable) lSelection));
		}
		setInputFromEtbService();
	}

	/**
	 * Called when this view becomes hidden
	 */
	protected void becomesHidden()
	{
	}

	/**
	 * Returns whether this part is visible in a page in the active workbench window.
	 * 
	 * @return whether this part is visible
	 */
	public boolean isVisible()
	{
		// This is false until the first partVisible event for this view.
		return fIsVisible;
	}

	@Override
	public void init(IViewSite site, IMemento pMemento) throws PartInitException
	{
		super.init(site, pMemento);
		// The columns do not exist yet when the workbench calls this, so the memento is kept for
		// createTableView. It is null when there is no saved state.
		memento = pMemento; // it is used to initialise the columns in the table
	}

	/**
	 * This is a callback that will allow us to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent)
	{

		registerPartListener();
		selectionProviderWrapper = new SelectionProviderWrapper();
		getSite().setSelectionProvider(selectionProviderWrapper);

		createTableView(parent);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(tableViewer.getControl(), "com.fenvavio.etmetb.viewer");
		makeActions();
		hookContextMenu();
		hookDoubleClickAction();
		contributeToActionBars();

		// The link flags start from the persisted toggle states of their commands rather than from
		// false.
		linkInstruction2Source = CommandHelper.getStateFromCommand("com.fenvavio.etmetb.command.link2source");
		linkInstruction2Disassembly = CommandHelper.getStateFromCommand("com.fenvavio.etmetb.command.link2disview");
	}

	@Override
	public void dispose()
	{
		deregisterPartListener();
		// unregister from decompressedData service
		if (fEtbService != null)
		{
			// This stops the project details from notifying a disposed view.
			fEtbService.getEtbDetails().deleteObserver(this); // stop watching this service		
			fEtbService = null;
		}
		DebugUITools.removePartDebugContextListener(getSite(), this);
		super.dispose();
	}

	/**
	 * Create the table along with the buttons that it needs.
	 *
	 * @param parent
	 *            the parent of the table
	 */
	private void createTableView(Composite parent)
	{
		// SWT.VIRTUAL creates rows on demand. The row count comes from setItemCount in the content
		// provider, and each row is filled through the SetData listener below.
		Table table = new Table(parent, SWT.VIRTUAL | SWT.FULL_SELECTION | SWT.BORDER);
		tableViewer = new TableViewer(table);

		tableViewer.setContentProvider(new PCTableContentProvider());
		tableViewer.setLabelProvider(new PCTableLabelProvider(tableViewer));

		// Get context menu to work on right mouse click
		Menu menu = new Menu(parent.getShell(), SWT.POP_UP);
		tableViewer.getTable().setMenu(menu);

		/*
		 * Ensure that the latest instruction data is available when the instruction is rendered. This is fine so
		 * long as the instruction is fetched from decompressed data.
		 */
		table.addListener(SWT.SetData, new Listener()
		{
			@Override
			public void handleEvent(Event event)
			{
				TableItem item = (TableItem) event.item;
				// This is the row being rendered, which is also its index into the decompressed
				// instruction array.
				int itemIndex = event.index;
				// if the input is a decompressed data object then update the table item as required.
				// While the row count changes the input may still be the old data, and GTK sends
				// index -1 for removed rows: only rows that exist in the data are filled.
				if (tableViewer.getInput() instanceof DecompressedData)
				{
					DecompressedData decompressedData = (DecompressedData) tableViewer.getInput();
					if (itemIndex >= 0 && itemIndex < decompressedData.getInstructions().length)
						DecompressedDataProvider.instructionUpdate(decompressedData, itemIndex, tableViewer, item);
				}
			}
		});

		// A null input gives an empty table until a debug context supplies data.
		tableViewer.setInput(null); // don't have anything to show
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		// these need to be here so they are initialised before init is called
		columns = new ColumnInfo[]
		{
				new ColumnInfo(table, "Inst No", "Index of the instruction in this trace", 60, true),
				new ColumnInfo(table, "Time", "Time stamp in clock ticks", 100, true),
				new ColumnInfo(table, "PC", "The program counter", 100, false),
				new ColumnInfo(table, "Disassembly", "The disassembled instruction and arguments", 100, false),
				new ColumnInfo(table, "Info", "extra information associated with a packet", 100, false),
				new ColumnInfo(table, "C", "The condition code for the instruction (E - executed, N - did not)", 30, true),
				new ColumnInfo(table, "opCode", "The operation", 100, true),
				new ColumnInfo(table, "arguments", "The arguments of the op code", 100, true),
				new ColumnInfo(table, "offset", "The offset of the instruction from the start of the function", 100, true),
				new ColumnInfo(table, "function", "The function this instruction belongs to", 100, false),
				new ColumnInfo(table, "filename", "The file containing the instruction", 100, false),
				new ColumnInfo(table, "line no", "The line number corresponding to this instruction", 100, false),
		};

		// initialise the columns if this is available
		if (memento != null)
		{
			// The memento kept in init(IViewSite, IMemento) can only be applied here, once the
			// columns exist.
			init(memento);
		}

		table.addFocusListener(new FocusListener()
		{
			@Override
			public void focusLost(FocusEvent e)
			{
				// do nothing
			}

			// Focus makes this table the view's selection provider, which the selection listener
			// checks before acting.
			@Override
			public void focusGained(FocusEvent e)
			{
				// make one of the tables active
				selectionProviderWrapper.setSelectionProvider(tableViewer);
			}
		});

		// now add the selection listener - I need this so that I can correctly respond to the current
		// data.
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener()
		{
			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent
			 * )
			 */
			@Override
			public void selectionChanged(SelectionChangedEvent event)
			{
				InstructionLite instructionLite = null;
				// Selections are handled only while this table is the wrapper's current provider.
				// That is set when the table gains focus, so selections made before it first gains
				// focus are ignored.
				if (selectionProviderWrapper.getSelectionProvider() == tableViewer)
				{
					final ISelection selection = event.getSelection();
					if (selection instanceof IStructuredSelection)
					{ // really only expecting a structured selection
						if (!selection.isEmpty())
						{
							Object instLiteObject = ((IStructuredSelection) selection).getFirstElement();
							if (instLiteObject instanceof InstructionLite)
							{
								instructionLite = (InstructionLite) instLiteObject;
							}
						}
					}
				}

				if (instructionLite == null)
				{
					return; // do not have a selection
				}
				// If we need to manage the disassembly view then do so
				if (isLinkInstruction2Disassembly())
				{
					// get the pc address of the instruction that we are going to use to identify the
					// instruction.
					long lunsignedPC = instructionLite.getPc() & 0x0ffffffffl;
					// The mask keeps only the low 32 bits of the PC, so a PC whose top bit is set
					// stays a positive address. For example, a PC read as -2 becomes 0xfffffffe,
					// is formatted as "fffffffe" and parsed to BigInteger 4294967294 rather than a
					// negative value.
					gotoPCinDisassembly(new BigInteger(String.format("%x", lunsignedPC), 16));
				}

				// if we need to link this selection to the editor
				if (isLinkInstruction2Source())
				{
					EtbProjectDetails etbProjectDetails = getProjectDetailsFromEtbService();
					if (null == etbProjectDetails)
					{
						// Source linking stops here; disassembly linking, if enabled, has already
						// happened above.
						return; // we don't have a Etb session available
					}

					DecompressedData decompressedData = etbProjectDetails.getDecompressedData();
					DisInstructionCache instructionCache = decompressedData.getCache();

					if (instructionCache == null)
					{
						return; // we don't have an instruction cache available
					}

					// create a monitor to obtain the instruction record data
					instructionCache.getInstructionRecord(instructionLite.getPc(),
							new DataRequestMonitor<InstructionRecord>(ImmediateExecutor.getInstance(), null)
					{
						@Override
						protected void handleSuccess()
						{
							// With ImmediateExecutor this runs in whichever thread completes the
							// request. Only a record with mixed instruction data opens the editor;
							// a null record does nothing.
							InstructionRecord instructionRecord = getData();
							if (instructionRecord != null)
							{
								if (null != instructionRecord.getMixedInstruction())
								{
									SourceFileLookup.openFileInEditorAtLineNumber(
											instructionRecord.getResource(), instructionRecord.getLineNumber());
								}
							}
						}
					});
				}

			}
		});

		// tell the Debug UI to inform us when the debugging context changes
		DebugUITools.addPartDebugContextListener(getSite(), this);
	}

	private void hookContextMenu()
	{
	}

	private void contributeToActionBars()
	{
		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());
	}

	private void fillLocalPullDown(IMenuManager manager)
	{
	}

	private void fillLocalToolBar(IToolBarManager manager)
	{
	}

	private void makeActions()
	{
	}

	private void hookDoubleClickAction()
	{
	}

	private void showMessage(String message)
	{
		MessageDialog.openInformation(tableViewer.getControl().getShell(), "ETB View", message);
	}

	public void setFocus()
	{
		tableViewer.getControl().setFocus();
	}

	/**
	 * Bring up the disassembly in the gotoAddress mode
	 */
	private void gotoPCinDisassembly(BigInteger address)
	{
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window.getActivePage();

		IViewPart view = null;
		if (page != null)
		{
			// first of all we need to display the disassembler view
			try
			{
				String disassemblyViewID = "org.eclipse.cdt.dsf.debug.ui.disassembly.view";
				// VIEW_VISIBLE shows the view without activating it, so focus and the selection
				// provider stay with this table.
				view = page.showView(disassemblyViewID, null, IWorkbenchPage.VIEW_VISIBLE);
			}
			catch (PartInitException e)
			{
				// need to report 
				showMessage(e.getMessage());
			}

		}

		if (null != view)
		{
			// I have now opened up the view - I want to go to the appropriate address
			IDisassemblyPartCallback disassemblyCallback = (IDisassemblyPartCallback) view;
			// The view returned for this ID is used through the disassembly callback interface to
			// scroll to the address.
			disassemblyCallback.gotoAddress(address);
		}

	}

	public static ICDebugTarget getDebugTarget()
	{
		// No context, or a context that is not a C debug target, shows a message box and returns
		// null.
		IDebugTarget lTarget = EtbView.getDebugTarget(DebugUITools.getDebugContext());
		if (lTarget instanceof ICDebugTarget)
			return ((ICDebugTarget) lTarget);
		else
		{
			Reporter.showMessageBox("Debug Target", "getDebugTarget: unable to obtain debug target", 0);
			return null;
		}
	}

	private static IDebugTarget getDebugTarget(Object pObject)
	{
		IDebugTarget lDebugTarget = null;
		if (pObject != null)
		{
			if (pObject instanceof IDebugTarget)
			{
				lDebugTarget = (IDebugTarget) pObject;
			}
			else if (pObject instanceof ICDebugElement)
			{
				lDebugTarget = ((ICDebugElement) pObject).getDebugTarget();
			}
			else if (pObject instanceof RuntimeProcess)
			{
				// A process is resolved through its launch, whose debug target may itself be null.
				lDebugTarget = ((RuntimeProcess) pObject).getLaunch().getDebugTarget();
			}
			else if (pObject != null)
			{
				StringBuilder l_Message = new StringBuilder("getDebugTarget: Unable to determine debugTarget:");
				l_Message.append(pObject.getClass().getSimpleName());
				// Unrecognised context types are reported and give null.
				Activator.getDefault().reportError(l_Message.toString());
			}

		}
		return lDebugTarget;

	}

	public static void doSave(XMLMemento pMemento, String oldName)
	{

		// now I need to save the data numb nuts
		SaveAsDialog dia = new SaveAsDialog(Reporter.getShell());
		// default to the current file name
		dia.setOriginalName(oldName);

		int lReturn = dia.open();
		if (lReturn == Window.CANCEL)
		{
			return;
		}

		if (lReturn == Window.OK)
		{
			IPath savePath;
			savePath = dia.getResult();
			if (savePath != null)
			{
				// The workspace path is mapped to its file system location so it can be written
				// with java.io. mkdirs creates any missing folders first.
				IFile pathFile = ResourcesPlugin.getWorkspace().getRoot().getFile(savePath);
				File saveFile = pathFile.getLocation().toFile();
				saveFile.getParentFile().mkdirs();
				FileWriter writer = null;
				try
				{
					saveFile.createNewFile();
					writer = new FileWriter(saveFile);
					pMemento.save(writer);
					// needed update contents of the project in the navigation view.
					pathFile.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);

				}
				catch (IOException e)
				{
					Reporter.log(e);
				}
				catch (CoreException e)
				{
					Reporter.log(e);
				}
				finally
				{
					// close the writer
					try
					{
						// The writer is closed even when saving or the refresh fails; failures are
						// only logged.
						if (writer != null)
						{
							writer.close();
						}
					}
					catch (IOException e)
					{
						Reporter.log(e);
					}
				}
			}
		}
	}

	public static IMemento doOpen()
	{
		FileDialog dia = new FileDialog(Reporter.getShell());
		String name = dia.open();
		if (name == null)
		{
			// Cancelling returns null, and so does a file that cannot be found or parsed, after
			// logging.
			return null;
		}
		FileReader fileReader = null;
		XMLMemento memento = null;
		// there is a file I need to process
		try
		{
			fileReader = new FileReader(name);
			memento = XMLMemento.createReadRoot(fileReader);
		}
		catch (FileNotFoundException e)
		{
			Reporter.log(e);
		}
		catch (WorkbenchException e)
		{
			// I have failed to read the file so I will log the exception
			Reporter.log(e);
		}
		return memento;
	}

	/**
	 * Set the flag to indicate whether we are linking packet to instruction.
	 *
	 * @param linkPacket2Instruction
	 *            the link flag - to be set true if we are linking this data
	 */
	public void setLinkPacket2Instruction(boolean linkPacket2Instruction)
	{
		this.linkPacket2Instruction = linkPacket2Instruction;
	}

	/**
	 * @return true - if we are linking the packet to an instruction.
	 */
	public boolean isLinkPacket2Instruction()
	{
		return linkPacket2Instruction;
	}

	/**
	 * Set the flag to indicate whether we are linking the instruction to a packet.
	 * 
	 * @param linkInstruction2Packet
	 *            the flag - true if we are to link the instruction to the packet.
	 */
	public void setLinkInstruction2Packet(boolean linkInstruction2Packet)
	{
		this.linkInstruction2Packet = linkInstruction2Packet;
	}

	/**
	 * Determine whether the link instruction to packet flag is set.
	 * 
	 * @return true if we are to link the instruction to packet
	 */
	public boolean isLinkInstruction2Packet()
	{
		return linkInstruction2Packet;
	}

	/**
	 * Determine whether we are linking the current instruction to source.
	 * 
	 * @param linkInstruction2Source
	 *            true if we are linking the instruction to source
	 */
	public void setLinkInstruction2Source(boolean linkInstruction2Source)
	{
		this.linkInstruction2Source = linkInstruction2Source;
	}

	/**
	 * Check whether we are linking the instruction to source.
	 * 
	 * @return check if we are linking the current instruction to source connections.
	 */
	public boolean isLinkInstruction2Source()
	{
		return linkInstruction2Source;
	}

	/**
	 * Set the flag to indicate whether we are linking the instruction to disassembly.
	 * 
	 * @param linkInstruction2Disassembly
	 *            true if we are linking the instruction to disassembly
	 */
	public void setLinkInstruction2Disassembly(boolean linkInstruction2Disassembly)
	{
		this.linkInstruction2Disassembly = linkInstruction2Disassembly;
	}

	/**
	 * Determine whether we are linking the instruction to disassembly.
	 * 
	 * @return the flag to indicate whether we are linking the instruction to the disassembly view.
	 */
	public boolean isLinkInstruction2Disassembly()
	{
		return linkInstruction2Disassembly;
	}

	public ColumnInfo[] getColumns()
	{
		return columns;
	}

	/**
	 * This is used when the user wants to save the table view.
	 * 
	 * @param pMemento
	 *            the memento where the state is to be written.
	 */
	@Override
	public void saveState(IMemento pMemento)
	{
		super.saveState(pMemento);

		/*
		 * I want to write out the current column state so that it can be restored next time
		 */
		TableColumn[] unMovedColumns = tableViewer.getTable().getColumns();
		int[] columnOrder = tableViewer.getTable().getColumnOrder();
		for (ColumnInfo columnInfo : columns)
		{
			// The model is synchronised from the live widths first, so drag-resizes and drag-hides
			// are what get saved.
			columnInfo.updateModel();
			// now write out this column info to the memento
			IMemento columnMemento = pMemento.createChild(TAG_COL_INFO);
			columnMemento.putString(TAG_COL_NAME, columnInfo.getTitle());
			columnMemento.putInteger(TAG_COL_WIDTH, columnInfo.getWidth());
			columnMemento.putBoolean(TAG_COL_HIDE, columnInfo.isHidden());
			// store the ordering information as well
			int position = -1;
			for (int i = 0; i < columnOrder.length; i++)
			{
				// columnOrder[i] is the creation index of the column shown at visual position i,
				// so position ends as this column's visual place. With order {2, 0, 1}, the third
				// column created is stored with order 0. It stays -1 if the column is not found.
				TableColumn tableColumn = unMovedColumns[columnOrder[i]];
				if (tableColumn == columnInfo.getColumn())
				{
					position = i;
				}
			}
			columnMemento.putInteger(TAG_COL_ORDER, position);
		}
	}

	/**
	 * This is the method that restores the view to a state as it was last time.
	 * 
	 * @param pMemento
	 *            the memento which stores the state
	 */
	public void init(IMemento pMemento)
	{
		// I need this goodness to check thatt I have data - this assumes that 
		// both the table list and the table columns info are set up.
		// restore the columns 
		assert (columns != null);
		assert (columns.length > 0);

		IMemento[] columnRecords = pMemento.getChildren(TAG_COL_INFO);
		// now if the number of records retrieved does not match then simply ignore the restore
		if (columnRecords.length != columns.length)
		{
			return; // the requested memento does not correspond to table columns
		}
		// now to map the column index to the memento data
		int[] columnMapping = new int[columnRecords.length];
		int mappedColumns = 0; // assume none are mapped
		for (IMemento lMemento : columnRecords)
		{
			// first of all get the name
			String columnName = lMemento.getString(TAG_COL_NAME);
			// check that this is a valid name
			if (columnName != null)
			{
				// now obtain the column index based on thi name
				int columnIndex = -1;
				for (int i = 0; i < columns.length; i++)
				{
					if (columns[i].getTitle().equals(columnName))
					{
						columnIndex = i;
						break;
					}
				}
				// now if the column has been found then we process
				if (columnIndex != -1)
				{
					// now restore the column info from the memento
					Integer columnWidth = lMemento.getInteger(TAG_COL_WIDTH);
					if (columnWidth == null)
					{
						continue;
					}
					// The width is pushed to the column before hide() or show(). This way hide()
					// captures the restored width rather than the default, and show() reopens the
					// column at it.
					columns[columnIndex].setWidth(columnWidth);
					columns[columnIndex].updateColumn();
					// get the flag to indicate whether the column should be hidden.
					Boolean isHidden = lMemento.getBoolean(TAG_COL_HIDE);
					if (isHidden == null)
					{
						continue; // something has gone wrong
					}
					if (isHidden.booleanValue())
					{
						columns[columnIndex].hide();
					}
					else
					{
						columns[columnIndex].show();
					}
					Integer columnOrder = lMemento.getInteger(TAG_COL_ORDER);
					if ((columnOrder != null) && (columnOrder >= 0) && (columnOrder < columnMapping.length))
					{
						// This builds the array in the form setColumnOrder expects: entry k is the
						// creation index of the column shown at position k. It is the inverse of
						// the lookup in saveState.
						columnMapping[columnOrder] = columnIndex; // map from the order to the column.
						mappedColumns += 1; // add this to the number of mapped 
					}
				}
			}
		}
		// Now I need to check whether the operation was successful
		if ((columnMapping.length > 0) && (mappedColumns == columnMapping.length))
		{
			// mappings all done apply to the table
			tableViewer.getTable().setColumnOrder(columnMapping);
		}
	}

	public TableViewer getPCTable()
	{
		return tableViewer;
	}

	public static class PCTableContentProvider implements IStructuredContentProvider
	{
		/**
		 * A virtual table needs its row count set explicitly on every input change. Null or any
		 * unrecognised input gives 0 rows.
		 */
		public void inputChanged(Viewer v, Object oldInput, Object newInput)
		{
			// In this case I want to set the length to be the length of the table
			int length = 0;
			if (newInput instanceof InstructionTableItem[])
			{
				InstructionTableItem[] tableItems = (InstructionTableItem[]) newInput;
				length = tableItems.length;
			}
			else if (newInput instanceof DecompressedData)
			{
				DecompressedData decompressedData = (DecompressedData) newInput;
				length = decompressedData.getInstructions().length;
			}
			// set the length for the table viewer.
			((TableViewer) v).getTable().setItemCount(length);
		}

		public void dispose()
		{
		}

		public Object[] getElements(Object parent)
		{
			if (parent instanceof InstructionTableItem[])
			{
				return (InstructionTableItem[]) parent;
			}
			else if (parent instanceof DecompressedData)
			{
				DecompressedData decompressedData = (DecompressedData) parent;
				return decompressedData.getInstructions();
			}
			else
			{
				// Unknown input gives no elements, matching the 0 row count set in inputChanged.
				return new Object[0];
			}
		}

	}

	public static class PCTableLabelProvider extends LabelProvider implements
	ITableLabelProvider, ITableColorProvider
	{
		// we need this
		private TableViewer fViewer;

		PCTableLabelProvider(TableViewer _viewer)
		{
			this.fViewer = _viewer;
		}

		public Image getColumnImage(Object obj, int index)
		{
			return null;
		}

		public Color getForeground(Object element, int columnIndex)
		{
			if (element instanceof InstructionTableItem)
			{
				InstructionTableItem tableData = (InstructionTableItem) element;
				Instruction instruction = tableData.getInstruction();
				if ((instruction.getAtom() != Atom.E) && (((InstructionLite) element).getAtom() != Atom.U))
				{
					// only change the instruction/instruction colours.
					// this has the text colour if the instruction was skipped
					return Activator.getDefault().getColor("conditionFailText");
				}

			}
			else if (element instanceof InstructionLite)
			{
				InstructionLite tableData = (InstructionLite) element;
				// Any atom other than E or U is drawn in the condition-fail colour in every
				// column.
				if ((tableData.getAtom() != Atom.E) && (tableData.getAtom() != Atom.U))
				{
					// only change the instruction/instruction colours.
					// this has the text colour if the instruction was skipped
					return Activator.getDefault().getColor("conditionFailText");
				}
			}
			return null;
		}

		public Color getBackground(Object element, int columnIndex)
		{
			// The first packet at this index that is a trigger, or a resync after overflow,
			// decides the colour. Instructions with no packets keep the default.
			if (element instanceof InstructionLite)
			{
				InstructionLite tableData = (InstructionLite) element;
				int index = tableData.getIndex();
				DecompressedData data = (DecompressedData) fViewer.getInput();

				if (data.getPackInfo(index) != null)
				{
					Packet[] packets = data.getPackInfo(index);
					for (Packet packet : packets)
					{
						if (packet instanceof TriggerPacket)
						{
							return Activator.getDefault().getColor("triggerBackground");
						}
						else if (packet instanceof ISyncPacket)
						{
							ISyncPacket syncPacket = (ISyncPacket) packet;
							if (syncPacket.getReason() == ISyncReason.TRACING_RESTART_AFTER_OVERFLOW)
							{
								// we have a buffer overflow record - let the user know
								return Activator.getDefault().getColor("bufferOverflow");
							}
						}

					}
				}
			}
			return null;
		}

		public String getColumnText(Object obj, int column)
		{
			String value = "";
			if (obj instanceof InstructionTableItem)
			{
				InstructionTableItem tableItem = (InstructionTableItem) obj;
				Instruction instruction = tableItem.getInstruction();
				switch (column)
				{
					case 1:
						value = String.format("%08x", instruction.getPC());
						break;
					case 2:
						value = "...";
						break;
					case 0:
					default:
						value = "...";
						break;
				}
			}
			else if (obj instanceof InstructionLite)
			{
				// I am presuming that the data is already set up
				InstructionLite instructionData = (InstructionLite) obj;
				switch (column)
				{
					case 1:
						// The PC is shown as 8 zero-padded hex digits, e.g. 0x1a2b becomes
						// "00001a2b". Columns other than 0 and 1 show "...".
						value = String.format("%08x", instructionData.getPc());
						break;
					case 2:
						value = "...";
						break;
					case 0: // instruction index
						value = String.format("%d", instructionData.getIndex());
						break;
					default:
						value = "...";
						break;
				}
			}

			return value;
		}

	}

	/**
	 * The column information - this is how the code stores information about the current data.
	 */
	public class ColumnInfo
	{
		/**
		 * This is the original width of the column
		 */
		private final int defaultWidth;
		/**
		 * This is the title of the column.
		 */
		private final String title;
		/** This is the description of the corresponding column */
		private final String description;
		/**
		 * This is the table column.
		 */
		private TableColumn tableColumn;
		/**
		 * This indicates whether the current column is hidden.
		 */
		private boolean hide;
		/**
		 * This indicates whether the column is hidden by default
		 */
		private final boolean defaultHide;
		/**
		 * This is the width of the column i.e. number of units
		 */
		private int width;

		/**
		 * Constructor for the colum
		 * 
		 * @param pTable
		 *            the table that owns it
		 * @param pText
		 *            the text that is to be displayed in the colum
		 * @param aDescription
		 *            the description of the colum
		 * @param pWidth
		 *            the width in units
		 * @param pHide
		 *            whether the column should be hidden
		 */
		public ColumnInfo(Table pTable, String pText, String aDescription, int pWidth, boolean pHide)
		{
			// first of all create the table column
			this.tableColumn = new TableColumn(pTable, SWT.NONE);
			this.tableColumn.setText(pText);
			this.tableColumn.setMoveable(true);
			// A hidden column is shown with width 0, while width keeps the size to restore when it
			// is shown again.
			this.width = pWidth;
			this.defaultWidth = pWidth;
			this.hide = pHide;
			this.defaultHide = pHide;
			this.title = pText;
			this.description  = aDescription;
			// work out the width to use
			tableColumn.setWidth(hide ? 0 : pWidth);

		}

		/**
		 * This is used to determine the table column that is controlled by this object.
		 * 
		 * @return the table column that this refers to.
		 * 
		 */
		public TableColumn getColumn()
		{
			return tableColumn;
		}

		/**
		 * This is the simple case the column is simply hidden by setting it hide state to true and setting the
		 * length to zero.
		 */
		public void hide()
		{
			if (!hide)
			{
				hide = true;
				// The current width is captured so show() restores what the user last had. The
				// guard stops a second hide() from overwriting it with 0.
				width = tableColumn.getWidth(); // extract the width
				tableColumn.setWidth(0);
			}
		}

		/**
		 * In this case we show the column by setting the hide to false and making the width be the restored
		 * width.
		 */
		public void show()
		{
			if (hide)
			{
				hide = false;
				tableColumn.setWidth(width);
			}
		}

		/**
		 * This is called when the user asks for default values to be set.
		 */
		public void restoreDefault()
		{
			// The defaults come from the constructor arguments, and hidden defaults are applied as
			// width 0.
			hide = isDefaultHide();
			width = defaultWidth;
			tableColumn.setWidth(hide ? 0 : width);
		}

		@Override
		public String toString()
		{
			return title + ": " + description;
		}

		public String getTitle()
		{
			return title;
		}

		public String getDescription()
		{
			return description;
		}

		/**
		 * @return the hide
		 */
		public boolean isHidden()
		{
			return hide;
		}

		/**
		 * @return the defaultHide
		 */
		public boolean isDefaultHide()
		{
			return defaultHide;
		}

		/**
		 * @return the width
		 */
		public int getWidth()
		{
			return width;
		}

		/**
		 * @param width
		 *            the width to set
		 */
		public void setWidth(int width)
		{
			this.width = width;
		}

		/**
		 * This causes the internal data in the model structure to be updated to match the view.
		 */
		public void updateModel()
		{
			int updateWidth = tableColumn.getWidth();
			// This reconciles the model with what the user did by dragging. A hidden column
			// dragged open to 40 becomes visible with width 40. A visible column dragged to 0
			// becomes hidden and keeps its last nonzero width, so show() can reopen it.
			if (hide && updateWidth > 0)
			{
				// we are hidden with a +ve length - this is bad
				hide = false;
				this.width = updateWidth;
			}
			// this column is visible, check whether the length has been set to 0 corresponding to hidden
			if (!hide)
			{
				if (updateWidth == 0)
				{
					hide = true; // column hidden
				}
				else
				{
					this.width = updateWidth;
				}
			}
		}

		/**
		 * This is used to set the width into the column.
		 */
		public void updateColumn()
		{
			// A hidden column is kept at width 0 whatever the stored width is.
			tableColumn.setWidth((hide ? 0 : width));
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.debug.ui.contexts.IDebugContextListener#debugContextChanged(org.eclipse.debug.ui.contexts.DebugContextEvent
	 * )
	 */
	@Override
	public void debugContextChanged(DebugContextEvent event)
	{

		Reporter.trace("com.fenvavio.etmetb", "The event is: " + event);
		// Only activation changes the service; other flag-only events are traced and ignored.
		if ((event.getFlags() & DebugContextEvent.ACTIVATED) > 0)
		{
			contextActivated(event.getContext());
		}
	}

	/**
	 * Update the Etb service and the table input from the newly activated debug context.
	 */
	protected void contextActivated(ISelection selection)
	{

		// Context events can still arrive after the table control is disposed.
		if (!isAvailable())
		{
			return;
		}
		if (selection instanceof IStructuredSelection)
		{
			Object input = ((IStructuredSelection) selection).getFirstElement();
			if (input instanceof IAdaptable)
			{
				IAdaptable adaptable = (IAdaptable) input;
				setEtbService(findEtbService(adaptable));
				Reporter.trace("com.fenvavio.etmetb", "Got: " + getEtbService());
			}
			else
			{
				Reporter.trace("com.fenvavio.etmetb", "Got: " + input);
			}
			// An empty selection or a non-adaptable element leaves the previous service in place,
			// but the input is still re-synchronised from it.
			setInputFromEtbService();
		}
	}

	/**
	 * Find the activated EtbService containing decompressedData. If none available then return null.
	 * 
	 * @param adaptable
	 *            the object that is to be used to find the current Etb service
	 */
	private EtbService findEtbService(IAdaptable adaptable)
	{
		EtbService etbService = null;
		IDMContext dmContext = adaptable.getAdapter(IDMContext.class);
		if (null == dmContext)
		{
			etbService = null;
		}
		else
		{
			// The service is looked up in the DSF session of the context. The tracker is disposed
			// at once, while the returned service stays in use.
			String sessionId = dmContext.getSessionId();
			DsfServicesTracker tracker = new DsfServicesTracker(Activator.getDefault().getBundle().getBundleContext(),
					sessionId);
			etbService = tracker.getService(EtbService.class);
			tracker.dispose();
		}
		return etbService;
	}

	/**
	 * Get the decompressed data from the current Etb service. If no Etb service is available then set to null
	 */
	private void setInputFromEtbService()
	{
		if ((getEtbService() != null)
				&& (getEtbService().getEtbDetails() != null)
				&& (getEtbService().getEtbDetails().getDecompressedData() != null))
		{
			DecompressedData decompressedData = getEtbService().getEtbDetails().getDecompressedData();
			// The identity check avoids resetting the row count and the selection when the same
			// data is re-applied.
			if (tableViewer.getInput() != decompressedData)
			{
				tableViewer.setInput(decompressedData);
			}
		}
		else
		{
			// reset the table - no information known
			tableViewer.setInput(null);
		}
	}

	/**
	 * Get the project details that are provided in the EtbService.
	 * 
	 * @return the project details currently being displayed.
	 */
	public EtbProjectDetails getProjectDetailsFromEtbService()
	{
		if (getEtbService() != null)
		{
			return getEtbService().getEtbDetails();
		}
		else
		{
			return null;
		}
	}

	/**
	 * @return true only if the viewer's control hasn't been disposed.
	 */
	public boolean isAvailable()
	{
		return (tableViewer != null) && (tableViewer.getControl() != null) && !tableViewer.getControl().isDisposed();
	}

	/**
	 * Returns the debug context for the debug context window.
	 * 
	 * @return a structured selection or empty selection
	 */
	protected ISelection getDebugContext()
	{
		IViewSite site = (IViewSite) getSite();
		IDebugContextManager mgr = DebugUITools.getDebugContextManager();
		IDebugContextService contextService = mgr.getContextService(site.getWorkbenchWindow());
		return contextService.getActiveContext(site.getId(), site.getSecondaryId());
	}

	public EtbService getEtbService()
	{
		return fEtbService;
	}

	/**
	 * Only the current service's project details notify this view. The old subscription is dropped
	 * before the new one is added, so a context switch does not leave stale updates.
	 */
	private void setEtbService(EtbService etbService)
	{
		// I need to stop listening to old one?
		if (this.fEtbService != null)
		{
			this.fEtbService.getEtbDetails().deleteObserver(this);
		}
		this.fEtbService = etbService;
		// register we are listening to this service - and hence this project
		if (this.fEtbService != null)
		{
			this.fEtbService.getEtbDetails().addObserver(this);
		}
		// The toggle state depends on the current service, so it is re-queried after every change,
		// including a change to null.
		refreshCtsHandlerToggleButton();

	}

	/**
	 * Ensure that the toggle button for the CtsHandler is updated as required.
	 */
	protected void refreshCtsHandlerToggleButton()
	{
		// refresh state of the toggle button
		IViewSite viewSite = (IViewSite) getSite();
		if (viewSite == null)
			return;
		ICommandService service = viewSite.getService(ICommandService.class);
		if (service == null)
			return;
		// This makes the toggle handler re-report its checked state for the command ID as it
		// stands.
		service.refreshElements("com.fenvavio.etmetb.command.continiousRecord", null);
	}

	/**
	 * Handle the listening of data from the Etb service.
	 */
	@Override
	public void update(Observable observable, Object arg)
	{
		if ((observable instanceof EtbProjectDetails) && (arg instanceof EtbMessage))
		{
			EtbProjectDetails.Messages messageType = (EtbProjectDetails.Messages) ((EtbMessage) arg).getMessageType();
			switch (messageType)
			{
				case ADDED_TREE:
					// I assume this is unable to happen
					assert false : "Not handled";
					break;

				case CHANGED_DECOMPRESSED_DATA:
					// want to use the new data as the input
					if (tableViewer.getInput() != ((EtbMessage) arg).getMessageBody())
					{
						tableViewer.setInput(((EtbMessage) arg).getMessageBody());
					}
					break;

				default:
					// do nothing as not interested
					break;
			}

		}
	}

	/**
	 * Add a part listener to the view if one has not already been added.
	 */
	protected void registerPartListener()
	{
		// The guard stops a second registration on the same page.
		if (fPartListener == null)
		{
			fPartListener = new DebugViewPartListener();
			getSite().getPage().addPartListener(fPartListener);
		}
	}

	/**
	 * Removes the part listener from the view if it is installed.
	 */
	protected void deregisterPartListener()
	{
		if (fPartListener != null)
		{
			getSite().getPage().removePartListener(fPartListener);
			fPartListener = null;
		}
	}

	/**
	 * Part listener that tracks whether this view is visible.
	 */
	private class DebugViewPartListener implements IPartListener2 {
		public void partVisible(IWorkbenchPartReference ref) {
			IWorkbenchPart part = ref.getPart(false);
			// getPart(false) does not restore the part. Events for other parts are ignored.
			if (part == EtbView.this) {
				fIsVisible = true;
				becomesVisible();
			}
		}
		public void partHidden(IWorkbenchPartReference ref) {
			IWorkbenchPart part = ref.getPart(false);
			if (part == EtbView.this) {
				fIsVisible = false;
				becomesHidden();
			}
		}
		public void partActivated(IWorkbenchPartReference ref) {}
		public void partBroughtToTop(IWorkbenchPartReference ref) {}
		public void partClosed(IWorkbenchPartReference ref) {}
		public void partDeactivated(IWorkbenchPartReference ref) {}
		public void partOpened(IWorkbenchPartReference ref) {}
		public void partInputChanged(IWorkbenchPartReference ref) {}
	}

}
