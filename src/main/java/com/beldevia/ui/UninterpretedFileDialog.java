/*
 * Asks whether to spend a test credit to import a T.O.V.A. 7 file that has not been interpreted,
 * showing the subject and test details read from the file. The dialog is modal and made visible at
 * the end of its constructor, so construction blocks until a button or the window close hides it.
 * askToInterpret then reads the credited flag.
 */
package com.beldevia.ui;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.ValueModel;
import com.beldevia.data.SubjectInfo;
import com.beldevia.file.Tova7File;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.text.DateFormat;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class UninterpretedFileDialog extends JDialog
{
    /**
     * Set true only by the "Spend credit" button; cancelling or closing the window leaves it
     * false.
     */
    private boolean credited = false;

    public UninterpretedFileDialog(Tova7File tovaFile)
    {
	super((Frame)null,"Uninterpreted file",true);
	JDialog thisDialog = this;

        setLayout(new BorderLayout());

        SubjectInfo s = tovaFile.getSubjectInfo(); 
        PresentationModel subjectModel = new PresentationModel(s);

        add(new JLabel("<html>This T.O.V.A. 7 file has not been interpreted. "+
                       "Importing the test will cost one test credit."),
            BorderLayout.NORTH);

        JPanel p = new LabelledPanel();

        p.add("Subject number:", new JLabel(new Integer(s.getSubjectNumber()).toString()));
        p.add("Name:", new JLabel(s.getName()));

        ValueModel date = new CalendarConverter(subjectModel.getModel("birthDate")); 
        p.add("Date of birth:", BasicComponentFactory.createLabel(date, DF));
        p.add("Test time:",new JLabel(DF.format(tovaFile.getTestDate().getTime())+" "+
                                      TF.format(tovaFile.getTestDate().getTime())));
        p.add("Test age:", new JLabel(SubjectInfo.ageString(s.getAge())));

        add(p, BorderLayout.CENTER);

        Box buttons = Box.createHorizontalBox();
        JButton b; 
        buttons.add(b = new JButton(new AbstractAction("Spend credit")
            {
                public void actionPerformed(ActionEvent e)
                {
                    thisDialog.setVisible(false); 
                    credited = true; 
                }
            }));
        b.setMnemonic(KeyEvent.VK_S); 
        buttons.add(b = new JButton(new AbstractAction("Cancel test import")
            {
                public void actionPerformed(ActionEvent e)
                {
                    thisDialog.setVisible(false); 
                }
            }));
        b.setMnemonic(KeyEvent.VK_C);
        // Cancel is the default button, so pressing Enter declines the import rather than spending
        // a credit.
        getRootPane().setDefaultButton(b); 
        
        add(buttons, BorderLayout.SOUTH);
		pack();
        setLocationRelativeTo(null);
        // The dialog is modal, so this call returns only after it is hidden.
        setVisible(true);
    }

    public static boolean askToInterpret(Tova7File tovaFile)
    {
	UninterpretedFileDialog dialog = new UninterpretedFileDialog(tovaFile);
	// The flag is final here because the constructor has already returned from the modal display.
	return dialog.credited;
    }

    private static final DateFormat DF = DateFormat.getDateInstance();
    private static final DateFormat TF = DateFormat.getTimeInstance();
}
