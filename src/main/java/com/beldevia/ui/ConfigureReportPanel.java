/*
 * Builds a panel for choosing report content: which pages print, which custom subject and session
 * fields appear and in what order, whether subject names and Performance Validity show, and the
 * paper size. Page, name, validity and size choices are edited in local ValueHolder copies. Apply
 * writes them back to the caller's models and disposes the parent window, while Set as default
 * writes them to Prefs and SystemPrefs instead. The two nested field panels share a base class
 * that moves names between an available list and an ordered used list, saving to Prefs on every
 * change and rebuilding when CustomFields fires a property change.
 */
package com.beldevia.ui;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.binding.value.ValueModel;
import com.beldevia.data.FieldDef;
import com.beldevia.data.Prefs;
import com.beldevia.data.SystemPrefs;
import com.beldevia.db.CustomFields;
import com.beldevia.ui.binding.SetValueAdapter;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/** A panel to set up what will appear on the report. */
@SuppressWarnings("serial")
public class ConfigureReportPanel extends JPanel {

	/**
	 * Indexed by Prefs.Page ordinal, so its order and length must match the enum; a constant
	 * without a label here throws ArrayIndexOutOfBoundsException when the panel is built.
	 */
	private static final String[] labels = {
		"Introduction", "Summary", "Notes", "Analyzed Data", "Analyzed Data Graphs", "Tabulated Data", "Error Graphs", 
		"Histograms", "Raw Data Graphs", "Raw Data Tables"
	};
		
	private static final Set<Prefs.Page> STANDARD_PAGES    = Prefs.DEFAULT_PAGES;
	/**
	 * Every page except ZSCOREGRAPHS.
	 */
	private static final Set<Prefs.Page> DETAILED_PAGES    = Collections.unmodifiableSet(EnumSet.complementOf(EnumSet.of(Prefs.Page.ZSCOREGRAPHS)));
	private static final Set<Prefs.Page> STANDARD_SCREENING = Prefs.DEFAULT_SCREENING;
	private static final Set<Prefs.Page> DETAILED_SCREENING = Prefs.ALL_SCREENING;
	
	public ConfigureReportPanel(final Window parent, final ValueModel selectedPages, 
			final ValueModel hideSubjects, final ValueModel showPV, final boolean screening,
			final ValueModel paperSize) {
		
		this.setLayout(new BorderLayout());
		
		final Set<Prefs.Page> p = (Set<Prefs.Page>) selectedPages.getValue();
		// Local copies keep edits off the caller's models until Apply. EnumSet.copyOf throws on an
		// empty collection that is not itself an EnumSet, so selectedPages must hold an EnumSet or
		// at least one page.
		final ValueModel localPages = new ValueHolder(EnumSet.copyOf(p));
		// show is the inverse of hideSubjects because the check box asks whether to show names;
		// Apply and Set as default negate it back. Example: hideSubjects true gives show false, an
		// unchecked box.
		final ValueModel show = new ValueHolder(!(Boolean)hideSubjects.getValue());
		final ValueModel pv = new ValueHolder(showPV.getValue());
		final ValueModel pageSize = new ValueHolder(paperSize.getValue());
		
		JPanel pagesPanel = new JPanel();
		pagesPanel.setLayout(new BoxLayout(pagesPanel, BoxLayout.Y_AXIS));
		pagesPanel.setBorder(BorderFactory.createTitledBorder("Pages to display on report"));

		// One check box per enum constant in declaration order, each bound through SetValueAdapter
		// to localPages for its page.
		for(Prefs.Page page: Prefs.Page.values()) {
			pagesPanel.add(BasicComponentFactory.createCheckBox(
					new SetValueAdapter(localPages, page), labels[page.ordinal()]));
		}
		
		JButton b;
		pagesPanel.add(b = new JButton(new AbstractAction("Standard report") {
			// Presets replace the whole set with a fresh EnumSet copy, the screening flag choosing
			// which constant, so later check-box edits act on a set separate from the shared
			// constants.
			public void actionPerformed(ActionEvent e) {localPages.setValue(EnumSet.copyOf(screening ? STANDARD_SCREENING : STANDARD_PAGES));} }));
		b.setMnemonic('S');
		pagesPanel.add(b = new JButton(new AbstractAction("Detailed report") {
			public void actionPerformed(ActionEvent e) {localPages.setValue(EnumSet.copyOf(screening ? DETAILED_SCREENING : DETAILED_PAGES));} }));
		b.setMnemonic('D');
				
		add(pagesPanel, BorderLayout.WEST);
		
		JPanel east = new JPanel(new BorderLayout());
		
		JPanel customPanels = new JPanel(new BorderLayout());
				
		customPanels.add(new SubjectFieldsPanel(), BorderLayout.NORTH);
		customPanels.add(new SessionFieldsPanel(), BorderLayout.SOUTH);
		
		east.add(customPanels, BorderLayout.NORTH);
		
		Box options = Box.createVerticalBox();
		
		JCheckBox cb = BasicComponentFactory.createCheckBox(show, "Show subject names on reports");
		options.add(cb);

		cb = BasicComponentFactory.createCheckBox(pv, "Show Performance Validity");
		options.add(cb);
		
		Box pageSizeBox = Box.createHorizontalBox();
		pageSizeBox.add(new JLabel("Report page size: "));
		// The stored value is the string "LETTER" or "A4", which Set as default casts to String
		// for SystemPrefs.
		pageSizeBox.add(BasicComponentFactory.createRadioButton(pageSize, "LETTER", "Letter"));
		pageSizeBox.add(BasicComponentFactory.createRadioButton(pageSize, "A4", "A4"));
		
		options.add(pageSizeBox);
		
		east.add(options, BorderLayout.SOUTH);
		
		add(east, BorderLayout.EAST);
		
		JPanel buttons = new JPanel();

		JButton ok = new JButton(new AbstractAction("Apply") {
			public void actionPerformed(ActionEvent e) {
				// Pushes all four local values to the caller's models, then closes the enclosing
				// window.
				selectedPages.setValue(localPages.getValue());
				hideSubjects.setValue(!(Boolean)show.getValue());
				showPV.setValue(pv.getValue());
				paperSize.setValue(pageSize.getValue());
				parent.dispose();
			}
		});
		
		ok.setMnemonic('A');
		buttons.add(ok);
		JButton setAsDefault = new JButton(new AbstractAction("Set as default") {
			public void actionPerformed(ActionEvent e) {
				Set<Prefs.Page> newPages = (Set<Prefs.Page>) localPages.getValue();
				
				// Saves as defaults without touching the caller's models or closing the window;
				// only SystemPrefs is flushed here.
				Prefs.getPrefs().setPages(screening, newPages);
				Prefs.getPrefs().setHideSubjectsOnReport(!(Boolean)show.getValue());
				Prefs.getPrefs().setShowSEIOnReport((Boolean)pv.getValue());
				
				SystemPrefs.get().setPaperSize((String)pageSize.getValue());
				SystemPrefs.get().flush();
			}
		});
		setAsDefault.setMnemonic('F');
		buttons.add(setAsDefault);

		add(buttons, BorderLayout.SOUTH);
		
	}
	
	/**
	 * Two-list chooser: the left list holds chosen field names in report order, the right holds
	 * the rest. Subclasses supply the full name list and read and write the saved order. Every
	 * move saves at once through setPrefs, independent of Apply.
	 */
	abstract class ReportFieldsPanel extends JPanel implements PropertyChangeListener {

		private final DefaultListModel remainingModel;
		private final DefaultListModel usedModel;
		
		protected abstract String[] getPrefs();
		protected abstract void setPrefs(String[] ids);
		protected abstract void fillModel(DefaultListModel m);

		public ReportFieldsPanel() {
			
			this.remainingModel = new DefaultListModel();
			this.usedModel = new DefaultListModel();
			
			populateModels();
			
			final JList remainingList = new JList(remainingModel);
			final JList usedList = new JList(usedModel);
			
			// Moves the selected name to the end of the used list, selects it there and saves;
			// with no selection it does nothing.
			final JButton add = new JButton(new AbstractAction("< Add") {
				public void actionPerformed(ActionEvent e) {
					
					Object c = remainingList.getSelectedValue();
					if(c == null) return;
					
					remainingModel.removeElement(c);
					usedModel.addElement(c);
					
					usedList.setSelectedValue(c, true);
					savePrefs();
				}
			});
			
			final JButton remove = new JButton(new AbstractAction("Remove >") {
				public void actionPerformed(ActionEvent e) {
					
					Object c = usedList.getSelectedValue();
					if(c == null) return;
					
					usedModel.removeElement(c);
					remainingModel.addElement(c);
					
					remainingList.setSelectedValue(c, true);
					savePrefs();
				}
			});
			
			JButton up = new JButton(new AbstractAction("Move up") {
				public void actionPerformed(ActionEvent e) {
					int i = usedList.getSelectedIndex();
					// No selection (-1) or the top item cannot move up. Otherwise it swaps with
					// the item above and stays selected. Example: [A, B, C] with C selected
					// becomes [A, C, B] with index 1 selected.
					if(i < 0 || i == 0) return;
										
					Object o = usedModel.elementAt(i);
					usedModel.set(i, usedModel.elementAt(i-1));
					usedModel.set(i-1, o);
					usedList.setSelectedIndex(i-1);
					
					savePrefs();
				}
			});
			
			JButton down = new JButton(new AbstractAction("Move down") {
				public void actionPerformed(ActionEvent e) {
					int i = usedList.getSelectedIndex();
					
					// The last item cannot move down; otherwise it swaps with the item below, as
					// in Move up.
					if(i < 0 || i == (usedModel.getSize()-1)) return;
										
					Object o = usedModel.elementAt(i);
					usedModel.set(i, usedModel.elementAt(i+1));
					usedModel.set(i+1, o);
					usedList.setSelectedIndex(i+1);
					
					savePrefs();
				}
			});

			remainingList.addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					add.setEnabled(!remainingList.isSelectionEmpty());
				}
			});
			
			usedList.addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					boolean hasSelection = !usedList.isSelectionEmpty();
					remove.setEnabled(hasSelection);
					up.setEnabled(hasSelection);
					down.setEnabled(hasSelection);
				}
			});

			Box buttons = Box.createVerticalBox();
			buttons.add(add);
			buttons.add(remove);
			buttons.add(up);
			buttons.add(down);

			add(new JScrollPane(usedList));
			add(buttons);
			add(new JScrollPane(remainingList));

			CustomFields.getFields().addPropertyChangeListener(this);
		}
		
		@Override
		public void addNotify() {
			super.addNotify();
			// The constructor already registered, so removing first keeps the two registrations
			// from stacking when the panel is shown. Repopulating picks up field changes made
			// while it was detached.
			CustomFields.getFields().removePropertyChangeListener(this);
			CustomFields.getFields().addPropertyChangeListener(this);
			populateModels();
		}
		
		@Override
		public void removeNotify() {
			// Unregisters on leaving the hierarchy so CustomFields stops calling a panel that is
			// no longer shown.
			CustomFields.getFields().removePropertyChangeListener(this);
			super.removeNotify();
		}
		
		private void savePrefs() {
			// The saved list follows the used list's display order, each element converted with
			// toString.
			Object[] columns = usedModel.toArray();
			String[] ids = new String[columns.length];
			for(int i=0; i < columns.length; i++) {
				ids[i] = columns[i].toString();
			}
			setPrefs(ids);		
		}
		
		/**
		 * Rebuilds both lists: all current field names go to remaining, then each saved name still
		 * present moves to used in saved order. Saved names whose field no longer exists are
		 * skipped.
		 */
		private void populateModels() {

			remainingModel.clear();
			fillModel(remainingModel);
			
			usedModel.clear();
			for(String name: getPrefs()) {
				if(remainingModel.contains(name)) {
					usedModel.addElement(name);
					remainingModel.removeElement(name);
				}
			}
		}
		
		/**
		 * Any CustomFields change rebuilds the lists and rewrites the saved ids, so names of
		 * deleted fields drop out of Prefs.
		 */
		public void propertyChange(PropertyChangeEvent evt) {
			populateModels();
			savePrefs();
		}
	}
	
	/**
	 * Session variant: names come from the CustomFields session fields and the order is kept in
	 * the Prefs report session fields.
	 */
	private class SessionFieldsPanel extends ReportFieldsPanel {
		
		public SessionFieldsPanel() {
			super();
			setBorder(BorderFactory.createTitledBorder("Custom session fields to display on report"));
		}
		
		protected String[] getPrefs() { return Prefs.getPrefs().getReportSessionFields(); }
		protected void setPrefs(String[] ids) { Prefs.getPrefs().setReportSessionFields(ids); }
		protected void fillModel(DefaultListModel m) {
			for(FieldDef def: CustomFields.getFields().getSessionFields()) 
				m.addElement(def.getName());
		}
	}

	/**
	 * Subject variant: names come from the CustomFields subject fields and the order is kept in
	 * the Prefs report subject fields.
	 */
	private class SubjectFieldsPanel extends ReportFieldsPanel {
		
		public SubjectFieldsPanel() {
			super();
			setBorder(BorderFactory.createTitledBorder("Custom subject fields to display on report"));
		}
		
		protected String[] getPrefs() { return Prefs.getPrefs().getReportSubjectFields();	}
		protected void setPrefs(String[] ids) { Prefs.getPrefs().setReportSubjectFields(ids); }
		protected void fillModel(DefaultListModel m) {
			for(FieldDef def: CustomFields.getFields().getSubjectFields()) 
				m.addElement(def.getName());
		}
	}
	
}
