/*
 * Builds the report options panel. Page checkboxes and two option checkboxes edit local copies of
 * three caller value models. Apply pushes those copies back to the caller and closes the owning
 * window, while Set as default writes them to Prefs instead. Two nested panels let the user choose
 * and order custom subject and session fields. Those panels write to Prefs on every change and
 * rebuild themselves when the custom field definitions fire a property change.
 */
package com.beldevia.ui;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.binding.value.ValueModel;
import com.beldevia.data.FieldDef;
import com.beldevia.data.Prefs;
import com.beldevia.data.Prefs.Page;
import com.beldevia.db.CustomFields;
import com.beldevia.ui.binding.SetValueAdapter;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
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
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ConfigureReportPanel extends JPanel {

	/**
	 * Indexed by Page.ordinal(), so the entries must follow the declaration order of Page and
	 * cover every constant.
	 */
	private static final String[] labels = new String[] {
		"Introduction", "Summary", "Response Patterns", "Analyzed Data",
		"Analyzed Data (Graphs)", "Tabulated Data", "Error Graphs", "Histograms",
		"Raw Data Graphs", "Raw Data Tables"
	};
	
	private static final Set<Page> STANDARD_PAGES = Prefs.DEFAULT_PAGES;
	/**
	 * Every page except the z-score graphs and raw data tables.
	 */
	private static final Set<Page> DETAILED_PAGES = Collections.unmodifiableSet(EnumSet.complementOf(EnumSet.of(Page.ZSCOREGRAPHS, Page.RAWTABLES)));
	
	private static final Set<Page> STANDARD_SCREENING = Prefs.DEFAULT_SCREENING;
	private static final Set<Page> DETAILED_SCREENING = Prefs.ALL_SCREENING;
	
	public ConfigureReportPanel(final Window parent, final ValueModel selectedPages, final ValueModel hideSubjects, final ValueModel showSEI, final boolean screening) {
		setLayout(new BorderLayout());
		Set<Page> p = (Set<Page>)selectedPages.getValue();
		// The checkboxes edit these copies, so the caller's models change only when Apply is
		// pressed.
		final ValueModel localPages = new ValueHolder(EnumSet.copyOf(p));  //local editing
		final ValueModel hide = new ValueHolder(hideSubjects.getValue());  //local editing
		final ValueModel sei = new ValueHolder(showSEI.getValue());  //local editing

		JPanel pagesPanel = new JPanel();
		pagesPanel.setLayout(new BoxLayout(pagesPanel, BoxLayout.Y_AXIS));
		pagesPanel.setBorder(BorderFactory.createTitledBorder("Pages to display on report"));
		for (Page page: Page.values()) {
			// In screening mode, pages outside the full screening set get no checkbox at all.
			if (screening && !DETAILED_SCREENING.contains(page)) continue;
			pagesPanel.add(BasicComponentFactory.createCheckBox(new SetValueAdapter(localPages, page), labels[page.ordinal()]));
		}
		JButton b;
		pagesPanel.add(b = new JButton(new AbstractAction("Standard report") {
			public void actionPerformed(ActionEvent e) {
				// A fresh copy is stored, so the shared constant set never becomes the value the
				// checkboxes edit.
				localPages.setValue(EnumSet.copyOf(screening ? STANDARD_SCREENING : STANDARD_PAGES));
			}}));
		b.setMnemonic(KeyEvent.VK_S);
		pagesPanel.add(b = new JButton(new AbstractAction("Detailed report") {
			public void actionPerformed(ActionEvent e) {
				localPages.setValue(EnumSet.copyOf(screening ? DETAILED_SCREENING : DETAILED_PAGES));
			}}));
		b.setMnemonic(KeyEvent.VK_D);
		add(pagesPanel, BorderLayout.WEST);
		
		JPanel east= new JPanel(new BorderLayout());
		JPanel customPanels = new JPanel(new BorderLayout());
		customPanels.add(new SubjectFieldsPanel(), BorderLayout.NORTH);
		customPanels.add(new SessionFieldsPanel(), BorderLayout.SOUTH);
		east.add(customPanels, BorderLayout.NORTH);

		Box options = Box.createVerticalBox();
		JCheckBox cb;
		cb = BasicComponentFactory.createCheckBox(hide, "Hide subject names on reports");
		options.add(cb);
		cb = BasicComponentFactory.createCheckBox(sei, "Show Symptom Exaggeration Index (SEI)");
		options.add(cb);
		east.add(options, BorderLayout.SOUTH);
		add(east, BorderLayout.EAST);

		JPanel buttons = new JPanel();
		JButton ok = new JButton(new AbstractAction("Apply") {
			public void actionPerformed(ActionEvent e) {
				// Apply copies the local values into the caller's models and disposes the parent
				// window. Set as default only updates Prefs and leaves both the window and the
				// caller's models as they are.
				selectedPages.setValue(localPages.getValue());
				hideSubjects.setValue(hide.getValue());
				showSEI.setValue(sei.getValue());
				parent.dispose();
			}});
		ok.setMnemonic(KeyEvent.VK_A);
		buttons.add(ok);
		JButton setAsDefault = new JButton(new AbstractAction("Set as default") {
			@SuppressWarnings("unchecked")
			public void actionPerformed(ActionEvent e) {
				Set<Page> newPages = (Set<Page>)localPages.getValue();
				Prefs.getPrefs().setPages(screening, newPages);
				Prefs.getPrefs().setHideSubjectsOnReport((Boolean)hide.getValue());
				Prefs.getPrefs().setShowSEIOnReport((Boolean)sei.getValue());
			}});
		setAsDefault.setMnemonic(KeyEvent.VK_F);
		buttons.add(setAsDefault);
		add(buttons, BorderLayout.SOUTH);
	}
	
	
	/**
	 * Two-list chooser shared by the subject and session field panels. Subclasses supply the saved
	 * ordered names, how to store them, and the full list of available names. The used list keeps
	 * the display order.
	 */
	abstract class ReportFieldsPanel extends JPanel implements PropertyChangeListener {
		private final DefaultListModel remainingModel = new DefaultListModel();
		private final DefaultListModel usedModel = new DefaultListModel();
		
		protected abstract String[] getPrefs();
		protected abstract void setPrefs(String[] ids);
		protected abstract void fillModel(DefaultListModel m);
		
		public ReportFieldsPanel() {
			populateModels();
			final JList remainingList = new JList(remainingModel);
			final JList usedList = new JList(usedModel);
			// Moves the selection to the end of the used list and saves at once. Custom field
			// choices go straight to Prefs rather than waiting for Apply.
			final JButton add = new JButton(new AbstractAction("< Add") {
				public void actionPerformed(ActionEvent e) {
					Object c = remainingList.getSelectedValue();
					if (c == null) return;
					remainingModel.removeElement(c);
					usedModel.addElement(c);
					usedList.setSelectedValue(c, true);
					savePrefs();
				}
			});

			final JButton remove = new JButton(new AbstractAction("Remove >") {
				public void actionPerformed(ActionEvent e) {
					Object c = usedList.getSelectedValue();
					if (c == null) return;
					usedModel.removeElement(c);
					remainingModel.addElement(c);
					remainingList.setSelectedValue(c, true);
					savePrefs();
				}
			});
			final JButton up = new JButton(new AbstractAction("Move up") {
				public void actionPerformed(ActionEvent e) {
					int i = usedList.getSelectedIndex();
					// Index 0 cannot move up and -1 means no selection. The buttons start enabled
					// before any selection exists, so these guards and the null checks absorb
					// clicks with nothing selected.
					if (i < 0 || i == 0) return;
					Object o = usedModel.elementAt(i);
					usedModel.set(i, usedModel.elementAt(i-1));
					usedModel.set(i-1, o);
					usedList.setSelectedIndex(i-1);
					savePrefs();
				}
			});
			final JButton down = new JButton(new AbstractAction("Move down") {
				public void actionPerformed(ActionEvent e) {
					int i = usedList.getSelectedIndex();
					if (i < 0 || i == usedModel.getSize()-1) return;
					Object o = usedModel.elementAt(i);
					usedModel.set(i, usedModel.elementAt(i+1));
					usedModel.set(i+1, o);
					usedList.setSelectedIndex(i+1);
					savePrefs();
				}
			});
			// Each button is enabled only while its list has a selection; the listeners fire only
			// after the first selection change.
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
			
			// Under JPanel's default FlowLayout, the used list sits left of the buttons and the
			// remaining list sits right, matching the arrow labels.
			add(new JScrollPane(usedList));
			add(buttons);
			add(new JScrollPane(remainingList));
		}

		@Override
		public void addNotify() {
			super.addNotify();
			CustomFields.getFields().addPropertyChangeListener(this);
		}

		@Override
		public void removeNotify() {
			CustomFields.getFields().removePropertyChangeListener(this);
			super.removeNotify();
		}

		private void savePrefs() {
			// Stores the names in the used list's current order; the elements are the field name
			// strings added by fillModel.
			Object[] columns = usedModel.toArray();
			String[] ids = new String[columns.length];
			for (int i=0; i<columns.length; ++i) {
				ids[i] = columns[i].toString();
			}
			setPrefs(ids);
		}
		private void populateModels() {
			// Starts with every available name, then moves saved names to the used list in saved
			// order. Saved names that are not available are dropped, and a repeated name is
			// ignored the second time. Example: fields A, B, C with saved C, X, A give used C, A
			// and remaining B.
			remainingModel.clear();
			fillModel(remainingModel);
			usedModel.clear();
			for (String name : getPrefs()) {
				if (remainingModel.contains(name)) {
					usedModel.addElement(name);
					remainingModel.removeElement(name);
				}
			}
		}
		/**
		 * Rebuilds both lists from the current field definitions and saves the result, so names of
		 * deleted fields also leave Prefs.
		 */
		public void propertyChange(PropertyChangeEvent evt) {
			populateModels();
			savePrefs();
		}
	}
	

	/**
	 * Binds the chooser to the custom subject fields and their report preference.
	 */
	private class SubjectFieldsPanel extends ReportFieldsPanel {
		public SubjectFieldsPanel() {
			super();
			setBorder(BorderFactory.createTitledBorder("Custom subject fields to display on report"));
		}
		protected String[] getPrefs() {
			return Prefs.getPrefs().getReportSubjectFields();
		}
		protected void setPrefs(String[] ids) {
			Prefs.getPrefs().setReportSubjectFields(ids);
		}
		protected void fillModel(DefaultListModel m) {
			for (FieldDef f : CustomFields.getFields().getSubjectFields()) {
				m.addElement(f.getName());
			}
		}
	}

	/**
	 * Binds the chooser to the custom session fields and their report preference.
	 */
	private class SessionFieldsPanel extends ReportFieldsPanel {
		public SessionFieldsPanel() {
			super();
			setBorder(BorderFactory.createTitledBorder("Custom session fields to display on report"));
		}
		protected String[] getPrefs() {
			return Prefs.getPrefs().getReportSessionFields();
		}
		protected void setPrefs(String[] ids) {
			Prefs.getPrefs().setReportSessionFields(ids);
		}
		protected void fillModel(DefaultListModel m) {
			for (FieldDef f : CustomFields.getFields().getSessionFields()) {
				m.addElement(f.getName());
			}
		}
	}
}
