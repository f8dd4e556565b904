/*
 * Debug action that writes its answer at warn level through TestInfoPanel's shared logger: "Yup!"
 * while the presentation model is buffering, "Nope!" otherwise.
 */
package com.beldevia.ui;

import com.jgoodies.binding.PresentationModel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

// logs whether the test model is currently buffering
final class BufferStateAction extends AbstractAction
{
    final TestInfoPanel panel; 
    private final PresentationModel testModel;
    BufferStateAction(TestInfoPanel panel, String name, PresentationModel model)
    {
    	super(name);
    	this.panel = panel; 
    	this.testModel = model; 
	}

	public void actionPerformed(ActionEvent e)
    {
	    if (testModel.isBuffering())
	    	TestInfoPanel.getLogger().warn("Yup!"); 
	    else
	    	TestInfoPanel.getLogger().warn("Nope!");
    }
}
