/*
 * Stand-in for the maker's StructuredViewSaver (com.fenvavio.utils): saves a table viewer's content,
 * as shown, to a CSV file.
 */
package com.fenvavio.utils.gui;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Writes the visible columns (width above 0) of the viewer's table. Call on the UI thread.
 */
public class StructuredViewSaver {

	private final TableViewer fViewer;

	public StructuredViewSaver(TableViewer viewer) {
		fViewer = viewer;
	}

	/**
	 * Writes the table as CSV: with header, first a row of the visible columns' titles; then one row
	 * per item from firstItem on, with each visible column's text. A virtual table fills its items
	 * as they are read.
	 *
	 * @return whether the file was written
	 */
	public boolean dump(String fileName, boolean header, int firstItem) {
		Table table = fViewer.getTable();
		List<Integer> columns = new ArrayList<Integer>();
		for (int c = 0; c < table.getColumnCount(); c++) {
			if (table.getColumn(c).getWidth() > 0) {
				columns.add(c);
			}
		}
		try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(Paths.get(fileName), StandardCharsets.UTF_8))) {
			if (header) {
				List<String> titles = new ArrayList<String>();
				for (int c : columns) {
					titles.add(table.getColumn(c).getText());
				}
				out.print(csvRow(titles));
			}
			for (int i = Math.max(firstItem, 0); i < table.getItemCount(); i++) {
				TableItem item = table.getItem(i);
				List<String> cells = new ArrayList<String>();
				for (int c : columns) {
					cells.add(item.getText(c));
				}
				out.print(csvRow(cells));
			}
			return !out.checkError();
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * One CSV line (RFC 4180): a field holding a comma, quote or line break is quoted, its quotes doubled.
	 */
	private static String csvRow(List<String> fields) {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < fields.size(); i++) {
			String field = fields.get(i);
			if (i > 0) {
				line.append(',');
			}
			if (field.matches("(?s).*[,\"\r\n].*")) { //$NON-NLS-1$
				line.append('"').append(field.replace("\"", "\"\"")).append('"'); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				line.append(field);
			}
		}
		return line.append("\r\n").toString(); //$NON-NLS-1$
	}
}
