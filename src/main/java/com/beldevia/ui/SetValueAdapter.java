package com.beldevia.ui;

import com.jgoodies.binding.value.ValueModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Set;

/**
 * Ties a value model to a set and to a boolean object. The underlying value
 * should be a set of objects. Whether the boolean is true or false depends on
 * whether the set contains an specific object. When the user sets the value of
 * the boolean, the set in the underlying value is updated appropriately with
 * the specified object.
 */
public class SetValueAdapter implements ValueModel
{
	private final PropertyChangeSupport support = new PropertyChangeSupport (this);
	private final ValueModel setModel;
	private final Object key;

	/**
	 * Links a value model to a set object. Whether the underlying set
	 * contains the key object or not sets the value of the boolean.
	 *
	 * @param setModel
	 *            the model holding a set object
	 * @param key
	 *            the object to toggle in or out of the set
	 */
	public SetValueAdapter (ValueModel setModel, Object key)
	{
		this.setModel = setModel;
		this.key = key;
		// Any change to the set model is passed on with null old and new values.
		// PropertyChangeSupport fires for null/null, so listeners always re-read.
		setModel.addValueChangeListener (new PropertyChangeListener()
		{
			public void propertyChange (PropertyChangeEvent evt)
			{
				support.firePropertyChange ("value", null, null);
			}
		});
	}

	/**
	 * The external value view. Whether or not the underlying set contains the
	 * key object; null if the underlying value is not a set.
	 */
	public Object getValue()
	{
		Object set = setModel.getValue();
		if (set instanceof Set)
			return Boolean.valueOf (((Set) set).contains (key));
		else
			return null;
	}

	/**
	 * When using update the underlying set, ensure the key objects is included
	 * or removed.
	 */
	public void setValue (Object rawValue)
	{
		// If the underlying value is not a Set, the call does nothing and no event fires.
		Object o = setModel.getValue();
		if (o instanceof Set)
		{
			Set set = (Set) o;
			boolean oldValue = set.contains (key);
			Boolean b = (Boolean) rawValue;
			// Null counts as false and removes the key. A value that is not a Boolean throws
			// ClassCastException.
			boolean newValue = Boolean.TRUE.equals (b);
			// The set is changed in place and setModel is not set again, so only this adapter's
			// listeners hear of the change.
			if (newValue)
				set.add (key);
			else
				set.remove (key);
			// No event when the key was already in the requested state, because equal Booleans are
			// suppressed.
			support.firePropertyChange ("value", oldValue, newValue);
		}
	}

	/**
	 * Register a listener for changes to the external value.
	 */
	public void addValueChangeListener (PropertyChangeListener listener)
	{
		support.addPropertyChangeListener (listener);
	}

	/**
	 * Unregister a listener.
	 */
	public void removeValueChangeListener (PropertyChangeListener listener)
	{
		support.removePropertyChangeListener (listener);
	}

}
