/*
 * Acts as whichever of several actions is enabled first, copying that action's properties and
 * forwarding action events to it. A listener on each member action watches for enabled changes and
 * switches the current action. Once it switches, property changes are mirrored only from the
 * current action.
 */
package com.beldevia.ui;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;

/** An action that has different implementations depending on what is enabled.
 */
@SuppressWarnings("serial")
public class CompositeAction extends AbstractAction {
	
	private AbstractAction current;

	public CompositeAction(final AbstractAction... actions) {
		
		for (final AbstractAction action:actions) {
			action.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
                    if ("enabled".equals(evt.getPropertyName())) {
                        // The first enabled action wins, so earlier arguments take priority.
                        AbstractAction next = getCurrent(actions);
                        if (current != next) {
                            // Keys from both actions are merged so values only the old action set
                            // are overwritten too, taking whatever next returns for them.
                            Set<String> keys = new HashSet<String>();
                            for (Object k:next.getKeys()) {
                                keys.add((String) k);
                            }
                            for (Object k:getKeys()) {
                                keys.add((String) k);
                            }
                            for (String k:keys) {
                                putValue(k, next.getValue(k));
                            }
                            setEnabled(next.isEnabled());
                            current = next;
                            // Returning skips the copy below, since the switch already copied
                            // every value.
                            return;
                        }
                    }
                    // Changes from actions that are not current are ignored.
                    if (action == current) {
                        putValue(evt.getPropertyName(), evt.getNewValue());
                    }
				}});
		}
		
		current = getCurrent(actions);
		for (Object k:current.getKeys()) {
			putValue((String) k, current.getValue((String) k));
		}
		setEnabled(current.isEnabled());
	}
	
	private static AbstractAction getCurrent(AbstractAction[] actions) {
		for (AbstractAction a:actions) {
			if (a.isEnabled())
				return a;
		}
		// With none enabled the first action is used; an empty argument list throws here.
		return actions[0];
	}

	public void actionPerformed(ActionEvent e) {
		current.actionPerformed(e);
	}
}
