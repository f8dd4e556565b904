/*
 * Lays out rows of components as a grid with SpringLayout and can copy the grid's contents to the
 * clipboard as tab-separated text. The constructor fixes one header column, as wide as the widest
 * header, and splits the rest of the target width evenly among the most cells any row has. The
 * widths are springs, and the target-width spring reads getTargetWidth every time it is asked, so
 * the layout follows later calls to setTargetWidth. Those calls also pass the column width on to
 * reflowable cells. getTransferData builds the text one row at a time, with the header first and
 * then each cell after a tab.
 */
package com.beldevia.reports.layout;

import static java.awt.datatransfer.DataFlavor.stringFlavor;
import static java.lang.Math.max;
import static javax.swing.Spring.height;
import static javax.swing.Spring.max;
import static javax.swing.Spring.minus;
import static javax.swing.Spring.scale;
import static javax.swing.Spring.sum;
import static javax.swing.SpringLayout.EAST;
import static javax.swing.SpringLayout.NORTH;
import static javax.swing.SpringLayout.SOUTH;
import static javax.swing.SpringLayout.WEST;

import java.awt.Component;
import java.awt.Container;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.Spring;
import javax.swing.SpringLayout;

public class TableWithHeaders extends AbstractReflowable implements Transferable {
public static class TableRow {
	
	/**
	 * The row label, placed in the header column; rest holds the remaining cells, from left to
	 * right.
	 */
	public final Component header;
	public final Component [] rest;
	public TableRow(Component header, Component ...rest) {
		this.header=header;
		this.rest = rest;
	}
	
}
	protected final TableRow [] rows;
	/**
	 * The space in pixels between neighbouring cells and rows; half of it pads the outer edges.
	 */
	protected final int gutter = 2;
	protected final int columns;
	protected final Spring headerWidth;
	protected final Spring columnWidth;
	public TableWithHeaders(TableRow ...rows) {
		super(new SpringLayout());
		this.rows = rows;
		Spring headerWidth = Spring.constant(0);
		int columns=0;
		for (TableRow row: rows) {
			columns = max(columns,row.rest.length);
			headerWidth = max(headerWidth,Spring.width(row.header));
		}
		this.headerWidth = headerWidth;
		this.columns = columns;

		
		// A spring whose every value is the current target width; setValue does nothing, so
		// SpringLayout cannot resize it.
		Spring targetWidth = new Spring() {

			public void setValue(int value) {}
			
			public int getValue() {
				return getTargetWidth();
			}

			public int getMinimumValue() {
				return getValue();
			}

			public int getPreferredValue() {
				return getValue();
			}

			public int getMaximumValue() {
				return getValue();
			}
		};

		Spring gutterSpring = Spring.constant(-gutter);
		Spring remainingWidth = sum(targetWidth,sum(minus(headerWidth),gutterSpring));
		// Column width is (target - header width - gutter) / columns - gutter; for example target
		// 400, header 100, gutter 2 and 3 columns give about 99 - 2 = 97.
		this.columnWidth = sum(scale(remainingWidth, 1f / columns),gutterSpring);
		SpringLayout layout = (SpringLayout)getLayout();
		Component above = null;
		for (TableRow row: rows) {
			add(row.header);
			if (above!=null)
				layout.putConstraint(NORTH,row.header,gutter,SOUTH,above);
			else
				layout.putConstraint(NORTH,row.header,gutter/2,NORTH,this);
			layout.putConstraint(WEST,row.header,gutter/2,WEST,this);
			Spring rowHeight = height(row.header);
			Component left = row.header;
			for (Component c : row.rest) {
				add(c);
				// Every cell and the header of a row are given the tallest height in that row, so
				// the cells of a row line up.
				rowHeight = max(rowHeight,height(c));
				layout.putConstraint(WEST,c,gutter,EAST,left);
				layout.putConstraint(NORTH,c,0,NORTH,left);
				left = c;
			}
			setSize(layout,row.header,headerWidth,rowHeight);
			for (Component c : row.rest)
				setSize(layout, c, columnWidth,rowHeight);
			above=row.header;
		}
		// The table's height ends half a gutter below the last header, and its width always equals
		// the target width.
		layout.putConstraint(SOUTH,this,gutter/2,SOUTH,above);
		layout.putConstraint(EAST,this,targetWidth,WEST,this);
	}
	private static void setSize(SpringLayout layout, Component c, Spring width, Spring height) {
		layout.putConstraint(EAST,c,width,WEST,c);
		layout.putConstraint(SOUTH,c,height,NORTH,c);

	}
	@Override
	public void setTargetWidth(int width) {
		super.setTargetWidth(width);
		// This reads the column spring after super has stored the new width, so the cells get the
		// width that goes with the new target.
		int columnWidth = this.columnWidth.getValue();
		for (TableRow row: rows)
			for (Component c : row.rest)
				if (c instanceof Reflowable)
					((Reflowable)c).setTargetWidth(columnWidth);

	}
	private static void collectText(StringBuilder sb, Component c) throws IOException, UnsupportedFlavorException {
		if (c instanceof Transferable) {
			Transferable t = (Transferable)c;
			// Each text that is found is written after a tab; Containers that are not Transferable
			// are searched recursively, but Transferables without a string flavor add nothing.
			if (t.isDataFlavorSupported(stringFlavor))
				sb.append('\t').append(t.getTransferData(stringFlavor).toString());
		} else if (c instanceof Container)
			for (Component child : ((Container)c).getComponents())
				collectText(sb,child);
	}
	private String getTableText() {
		StringBuilder sb = new StringBuilder();
		for (TableRow row: rows) {
			Component header = row.header;
			if (header instanceof Box)
				header = ((Container)header).getComponent(0);
			sb.append(header.toString());
			for (Component cell : row.rest) {
				try {
					collectText(sb,cell);
				} catch (Exception e) {}
			}
			sb.append('\n');
		}
		return sb.toString();
	}
	
	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		if (flavor==stringFlavor)
			return true;
		return false;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { stringFlavor };
	}
	
	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor))
			throw new UnsupportedFlavorException(flavor);
		return getTableText();
	}

}
