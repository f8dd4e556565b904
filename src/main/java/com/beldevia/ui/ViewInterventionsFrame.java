/*
 * Loads every key of the interventions resource bundle whose second character is H or S into five
 * parallel column vectors and shows them in a table where only the first column, a checkbox, can
 * be edited. LoadInterventionsSet must run before the table model is created, because MyTableModel
 * reads the data array directly and uses data[col].get(row) for each cell. The OK and Cancel
 * buttons both pass this frame to DisposeAction.
 */
package com.beldevia.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/*
 * Shows the home and school interventions from the resource bundle in a table.
 */

public class ViewInterventionsFrame extends JFrame{

    /**
     * Five Vectors, one per column in columnNames order, filled so that index i across all of them
     * forms row i.
     */
    Object[] data ;
    String[] columnNames = {"", "ID", "Type", "Title","Text"};
    private void LoadInterventionsSet()
    {
        final ResourceBundle res =
                ResourceBundle.getBundle("com/beldevia/ui/interventions");


        data = new Object[5];

        for(int i=0 ; i<data.length ;i++)
        {
            data[i]=new Vector();
        }

         Enumeration e = res.getKeys();
         while (e.hasMoreElements()) {
           String key = e.nextElement().toString();
           String type = new String("Nothing");
           // The key's second character picks the type; any other key is skipped before anything
           // is added, which keeps all five vectors the same length.
           switch(key.charAt(1))
           {
               case 'H':
               {
                    type="Home";
                    break;

               }
               case 'S':
               {
                    type = "School";
                    break;
               }
               default:
                   continue;
           }

           ((Vector)
                  data[0]).add(new Boolean(false));
           ((Vector)
                  data[1]).add(key);
           ((Vector)
                  data[2]).add(type);

           String title = new String();

           // The title letter is the key's seventeenth character; keys shorter than 17 characters
           // get the title 'Not'. A letter from A to E selects the bundle entry cIntervTitle
           // followed by that letter, so A gives cIntervTitleA, and any other letter gives 'None'.
           if(key.length() < 17)
           {
               title = "Not";
           }
           else
           {
            String titleChar = new String(key.substring(16,17));
              if(titleChar.charAt(0) >= 'A' && titleChar.charAt(0) <= 'E')
               {
                 title = res.getString("cIntervTitle".concat(titleChar));
               }
               else
               {
                   title = "None";
               }
           }

           ((Vector<String>)   data[3]).add(title);
           ((Vector<String>)data[4]).add(res.getString(key));
         }


    }
    public ViewInterventionsFrame()
    {
        super("Interventions");
        setLayout(new BorderLayout());
        setPreferredSize(new Dimension(1200, 500));

        LoadInterventionsSet();
        JTable table = new JTable(new MyTableModel());
        TableColumn column = null;

        // Widths are set by column index, from 15 for the checkbox column up to 2000 for the
        // intervention text.
        for (int i = 0; i < 5; i++) {
            column = table.getColumnModel().getColumn(i);
            switch(i)
            {
                case 2:
                {
                column.setPreferredWidth(100);
                }
                break;
                case 1:
                {
                    column.setPreferredWidth(300);   
                }
                break;
                case 0:
                {
                    column.setPreferredWidth(15);
                    break;
                }

                case 3:
                {
                    column.setPreferredWidth(1000);
                    break;
                }

                case 4:
                {
                     column.setPreferredWidth(2000);
                     break;
                }
            }
        }

         //Create the scroll pane and add the table to it.
        JScrollPane scrollpane = new JScrollPane(table);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        buttonPanel.add(new JButton(new DisposeAction(this, "OK")));
        buttonPanel.add(new JButton(new DisposeAction(this, "Cancel")));
        buttonPanel.add(new JButton("Print"));

        add(buttonPanel, BorderLayout.NORTH);
        add(scrollpane, BorderLayout.CENTER);
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }

    private class MyTableModel extends AbstractTableModel
    {
            public int getColumnCount() {
            return columnNames.length;
             }

            public int getRowCount() {
                return ((Vector)data[0]).size();
            }

              public String getColumnName(int col)
              {
                return columnNames[col];
              }
           public Object getValueAt(int row, int col) {
             return ((Vector)data[col]).get(row);
            }

            /**
             * The class is taken from row 0, so column 0 reports Boolean and the table draws it as
             * a checkbox.
             */
            public Class getColumnClass(int c) {
             return getValueAt(0, c).getClass();
             }


            /**
             * Only column 0 is written back, matching isCellEditable, so the checkbox state is
             * kept in data[0].
             */
            public void setValueAt(Object value, int row, int col) {
                   if(col ==0)
                   {    ((Vector)   data[col]).set(row, value); }
             }


            public boolean isCellEditable(int row, int col) {
                 if(col == 0)
                      return true;
                 else
                      return false;
                 }

    }

}
