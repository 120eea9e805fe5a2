/*
 * Shows a check list of trace-view columns, one row per ColumnInfo with its title and description,
 * and lets the user pick which columns are shown. Each check box starts from the column's hidden
 * state after updateModel. Three extra buttons check all rows, no rows or the defaults, and none
 * of them closes the dialog. Only OK copies the check states back into the ColumnInfo objects
 * through show and hide, so Cancel leaves every column unchanged.
 */
package com.fenvavio.etmetb.dialog;

import com.fenvavio.etmetb.views.EtbView;
import com.fenvavio.utils.dialogs.GadgetData;
import com.fenvavio.utils.dialogs.GadgetDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Dialog to hide columns in the ETM and ETB table viewers
 */
public class SelectColumnsDialog extends GadgetDialog {


	private static final String SELECT_NONE_NAME = "Select None";
	/**
	 * Client IDs offset from IDialogConstants.CLIENT_ID keep these buttons apart from OK and
	 * Cancel, and buttonPressed tells them apart by these values.
	 */
	private static final int SELECT_NONE_ID = IDialogConstants.CLIENT_ID+3;
	private static final String SELECT_ALL_NAME = "Select All";
	private static final int SELECT_ALL_ID = IDialogConstants.CLIENT_ID+2;
	private static final String RESET_NAME = "Defaults";
	private static final int RESET_ID = IDialogConstants.CLIENT_ID+1;

	private CheckboxTableViewer columnList;
	/**
	 * This is the same array the caller passed in. okPressed changes its elements in place, so the
	 * caller sees the result without any return value.
	 */
	private EtbView.ColumnInfo[] columns;

	public SelectColumnsDialog(Shell parentShell, EtbView.ColumnInfo[] columns) {
		super(parentShell, "Select Columns", "Choose columns to display in the Instruction Trace view");
		setData( new GadgetData[0]);
		this.columns = columns;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(1, false));

		columnList = CheckboxTableViewer.newCheckList(area, SWT.BORDER);

		Table table = columnList.getTable();
		table.setLayoutData(new GridData(GridData.FILL_BOTH));


		columnList.setLabelProvider( new ColumnInfoLabelProvider());
		columnList.setContentProvider( new ColumnInfoContentProvider());


		// The two table columns match the label provider: index 0 gives the title and index 1 the
		// description.
		TableColumn nameCol = new TableColumn(table, SWT.NONE);
		nameCol.setWidth(50);
		nameCol.setText("Column");
		TableColumn descCol = new TableColumn(table, SWT.NONE);
		descCol.setWidth(50);
		descCol.setText("Description");

		columnList.setInput(columns);
		// Packing after setInput sizes each column to the text just loaded, replacing the starting
		// width of 50.
		nameCol.pack();
		descCol.pack();

		setToInitial();


		return area;
	}

	@Override
	protected void okPressed() {
		// A checked row shows its column and an unchecked row hides it, so every column gets an
		// explicit state before the dialog closes.
		for (EtbView.ColumnInfo columnInfo: columns) {
			if (columnList.getChecked(columnInfo)) {
				columnInfo.show();
			} else {
				columnInfo.hide();
			}
		}
		super.okPressed();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The button order puts the three list helpers first, then OK, which is the default
		// button, then Cancel.
		createButton(parent,SELECT_ALL_ID, SELECT_ALL_NAME, false);
		createButton(parent,SELECT_NONE_ID, SELECT_NONE_NAME, false);
		createButton(parent,RESET_ID, RESET_NAME, false);
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// If the reset button was pressed reset dialog then return without closing.
		if(RESET_ID == buttonId ) {
			setToDefaults();
		} else if(IDialogConstants.OK_ID == buttonId ) {
			okPressed();
		} else if(IDialogConstants.CANCEL_ID == buttonId ) {
			cancelPressed();
		} else if( SELECT_ALL_ID == buttonId ) {
			// setCheckedElements replaces the whole checked set. The full array checks every row,
			// and the empty array below unchecks every row.
			columnList.setCheckedElements(columns);
		} else if ( SELECT_NONE_ID == buttonId) {
			columnList.setCheckedElements(new EtbView.ColumnInfo[0]);
		}

	}

	private void setToDefaults() {
		for (EtbView.ColumnInfo columnInfo: columns) {
			// A column is checked unless it is hidden by default.
			columnList.setChecked(columnInfo, !columnInfo.isDefaultHide());
		}
	}

	private void setToInitial() {
		for (EtbView.ColumnInfo columnInfo: columns) {
			// updateModel runs first, so isHidden reflects the column's current state before its
			// box is set.
			columnInfo.updateModel();
			columnList.setChecked(columnInfo, !columnInfo.isHidden());
		}
	}

	private class ColumnInfoContentProvider implements IStructuredContentProvider {

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		@Override
		public Object[] getElements(Object inputElement) {
			// The input array itself becomes the rows. Any other input gives an empty table.
			if (inputElement instanceof EtbView.ColumnInfo[]) {
				return ((EtbView.ColumnInfo[]) inputElement);
			}
			return new Object[0];
		}

	}


	private class ColumnInfoLabelProvider implements ITableLabelProvider {

		@Override
		public void removeListener(ILabelProviderListener listener) {}

		@Override
		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		@Override
		public void dispose() {
		}

		@Override
		public void addListener(ILabelProviderListener listener) {}


		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			if (element instanceof EtbView.ColumnInfo) {
				EtbView.ColumnInfo columnInfo = (EtbView.ColumnInfo)element;
				// An index other than 0 or 1, or an element that is not a ColumnInfo, falls
				// through to null.
				switch (columnIndex) {
				case 0:
					return columnInfo.getTitle();
				case 1:
					return columnInfo.getDescription();
				}
			}
			return null;
		}

	}
}
