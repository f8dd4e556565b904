/*
 * Confirms and then deletes the selected items, for subclasses that supply delete. perform opens a
 * frame that lists the items in a table under a warning built from firstMessageFormat. Pressing
 * Delete asks a second time with secondMessageFormat. If confirmed, a worker thread calls delete
 * on each item in list order and reports to a progress dialog, which can stop the loop between
 * items. Both messages are built once in the constructor from the kind word.
 */
package com.beldevia.ui;

import com.beldevia.data.Columns;
import com.beldevia.util.ProgressDialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public abstract class DeleteAction<T> extends MultiSelectionAction<T> {
  private class DeleteFrame extends TFrame {
    public DeleteFrame(final List<T> items) {
      super("Delete");
      setLayout(new BorderLayout());
      final CustomTableModel<T> tableModel = new CustomTableModel<T>(items, tableColumns);
      JTable deleteList = new JTable(tableModel, tableModel.getColumnModel());
      // The table only shows the user what will be removed, so rows cannot be selected.
      deleteList.setRowSelectionAllowed(false);
      JScrollPane scrollPane = new JScrollPane(deleteList);
      scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
      // The choice pattern picks the wording from the item count, for example 1 gives "this test"
      // and 3 gives "these 3 tests" when kind is "test".
      String msg = firstMessageFormat.format(new Integer[] { Integer.valueOf(items.size()) });
      JLabel l = new JLabel(msg);
      l.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
      add(l, BorderLayout.NORTH);
      add(scrollPane, BorderLayout.CENTER);

      final Action cancelAction = new DisposeAction(this, "Cancel");
      JPanel buttons = new JPanel(new FlowLayout());
      JButton b;
      buttons.add(b = new JButton(new AbstractAction("Delete") {

        @Override
        public void actionPerformed(ActionEvent arg0) {
          String msg = secondMessageFormat.format(new Integer[] { Integer.valueOf(items.size()) });
          char response = TOptionPane.showOptionDialog(DeleteFrame.this,
                                                       msg,
                                                       "Really Delete?",
                                                       new TButton[] { new TButton("Delete", 'd'), new TButton("Cancel", 'c') },
                                                       'c',
                                                       'c',
                                                       Dialog.ModalityType.DOCUMENT_MODAL);

          // Any answer other than 'd' closes the whole delete frame, not just the second prompt.
          if (response != 'd') {
            cancelAction.actionPerformed(null);
            return;
          }

          final ProgressDialog p = new ProgressDialog(DeleteFrame.this, "Deleting selected items...");
          JPanel buttons = new JPanel();
          buttons.add(new JButton(new AbstractAction("Cancel") {

            @Override
            public void actionPerformed(ActionEvent ae) {
              p.setVisible(false);
            }
          }));
          p.getContentPane().add(buttons, BorderLayout.SOUTH);
          p.setMinimumSize(new Dimension(300, 100));
          p.pack();
          p.setMaximum(items.size());
          new Thread("delete-items") {

            @Override
            public void run() {
              // i is increased before the note is set, so the first item shows "Deleting item 1 of
              // N...".
              int i = 0;
              try {
                for (T item : items) {
                  ++i;
                  p.setNote("Deleting item " + i + " of " + items.size() + "...");
                  delete(item);
                  p.step();
                  // Cancellation is checked only after an item's delete returns, so the item being
                  // deleted always finishes before the loop stops.
                  if (p.isCanceled()) {
                    break;
                  }
                }
              } finally {
                // done runs even if delete throws, so the progress dialog is always finished.
                p.done();
              }
            }
          }.start();
          p.activate();

          DeleteFrame.this.dispose();
        }
      }));
      b.setMnemonic(KeyEvent.VK_D);

      buttons.add(b = new JButton(cancelAction));
      b.setMnemonic(KeyEvent.VK_C);
      // Making Cancel the default button means pressing Enter backs out instead of deleting.
      getRootPane().setDefaultButton(b);

      buttons.add(getHelpButton());

      add(buttons, BorderLayout.SOUTH);
      pack();
      setLocationRelativeTo(null);
      setVisible(true);
    }
  }

  private final MessageFormat firstMessageFormat;
  private final MessageFormat secondMessageFormat;

  private final Columns.ColumnSpec[]  tableColumns;

  /**
   * kind must be a singular noun, because the plural is formed by appending "s" to it.
   */
  public DeleteAction(String label, Selection<T> selection, String kind, Columns.ColumnSpec... tableColumns) {
    super(label, selection);
    firstMessageFormat = new MessageFormat("<html>Are you sure you want to <font color=red><b>PERMANENTLY DELETE</b></font> "
                                           + "{0,choice,1#this "
                                           + kind
                                           + "|1<these {0,number} "
                                           + kind
                                           + "s}?");
    secondMessageFormat = new MessageFormat("You are about to permanently delete {0,choice,1#this " + kind
                                            + "|1<these {0,number} "
                                            + kind
                                            + "s}. You will not be able to recover this data if you delete it.");
    this.tableColumns = tableColumns;
  }

  @Override
  protected void perform(List<T> selections) {
    // The frame shows itself from its own constructor, so nothing else is needed here.
    new DeleteFrame(selections);
  }

  /**
   * Called on the "delete-items" worker thread, not the event thread, once per item until the list
   * ends or the user cancels.
   */
  protected abstract void delete(T item);
}
