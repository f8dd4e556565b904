package com.beldevia.reports.tova;

import com.beldevia.reports.Analysis;
import com.beldevia.reports.Group;
import com.beldevia.reports.layout.Alignment;
import com.beldevia.reports.layout.TableWithHeaders;
import com.beldevia.reports.layout.Text;

import java.awt.Color;
import java.awt.Component;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

/**
 * A table with one column per analysed group (quarters, halves, total, in Group order) and one
 * row per field. The top row holds the title and the group names. Cells of a group that is not
 * valid are shaded light grey, as the page legends say ("Invalid segment").
 */
public class QuarterTable extends TableWithHeaders {

	/** One row of the table: its header, and its cell for each group. */
	public interface AnalysisField {
		Component getHeader();

		/**
		 * A Component is used as the cell as it is; anything else is shown as text, in bold when
		 * it starts with "&lt;b&gt;".
		 */
		Object getField(Group group, Analysis a);
	}

	public QuarterTable(String title, Map<Group, Analysis> blocks, AnalysisField... fields) {
		super(rows(title, blocks, true, fields));
	}

	public QuarterTable(Map<Group, Analysis> blocks, AnalysisField[] fields) {
		this(null, blocks, fields);
	}

	public QuarterTable(Map<Group, Analysis> blocks, boolean shadeInvalid, AnalysisField[] fields) {
		super(rows(null, blocks, shadeInvalid, fields));
	}

	private static String label(Group g) {
		return g == Group.T ? "Total" : g.name();
	}

	private static Text text(String s, Alignment alignment) {
		boolean bold = s.startsWith("<b>");
		if (bold)
			s = s.substring(3);
		return new Text(new AttributedString(s, bold ? TovaStyle.bold() : TovaStyle.normal()).getIterator(), alignment);
	}

	private static TableRow[] rows(String title, Map<Group, Analysis> blocks, boolean shadeInvalid,
			AnalysisField[] fields) {
		List<TableRow> rows = new ArrayList<TableRow>();
		Component[] heads = new Component[blocks.size()];
		int i = 0;
		for (Group g : blocks.keySet())
			heads[i++] = new Text(new AttributedString(label(g), TovaStyle.rowHeader()).getIterator(), Alignment.CENTER);
		Component corner = title == null || title.trim().length() == 0
				? text(" ", Alignment.LEFT)
				: new Text(new AttributedString(title, TovaStyle.rowHeader()).getIterator(), Alignment.LEFT);
		rows.add(new TableRow(corner, heads));
		for (AnalysisField field : fields) {
			Component[] cells = new Component[blocks.size()];
			i = 0;
			for (Map.Entry<Group, Analysis> e : blocks.entrySet()) {
				Object v = field.getField(e.getKey(), e.getValue());
				Component c = v instanceof Component ? (Component) v : text(String.valueOf(v), Alignment.CENTER);
				if (shadeInvalid && !e.getValue().isValid()) {
					if (c instanceof JComponent)
						((JComponent) c).setOpaque(true);
					c.setBackground(Color.LIGHT_GRAY);
				}
				cells[i++] = c;
			}
			rows.add(new TableRow(field.getHeader(), cells));
		}
		return rows.toArray(new TableRow[rows.size()]);
	}
}
