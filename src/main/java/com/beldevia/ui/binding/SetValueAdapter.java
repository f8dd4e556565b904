package com.beldevia.ui.binding;

import com.jgoodies.binding.value.ValueModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Set;

/**
 * Adapts a Set of Objects to allow perspective as a ValueModel<Boolean>
 * of the membership of the key Object in the Set
 */
public class SetValueAdapter implements ValueModel {

	private final PropertyChangeSupport support = new PropertyChangeSupport(this);

	private final ValueModel setModel;
	private final Object key;

	public SetValueAdapter(ValueModel setModel, Object key) {
		this.setModel = setModel;
		this.key = key;
		setModel.addValueChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				// Null old and new values make PropertyChangeSupport always fire, so listeners
				// re-read membership on any change to the set model.
				support.firePropertyChange("value",null,null);
			}
		});
	}
	
	/**
	 * Returns whether 'key' is in the set held by the set ValueModel
	 * @see com.jgoodies.binding.value.ValueModel#getValue()
	 */
	@SuppressWarnings("unchecked")
	public Object getValue() {
		Object set = setModel.getValue();
		// A null or non-Set model value reads as null, not false.
		if(set instanceof Set) return ((Set)set).contains(key);
		return null;
	}

	/**
	 * Fires a property change event 'value' if the set ValueModel is a Set;
	 * adds the key if the value is Boolean.TRUE,
	 * otherwise removes the key
	 * @see com.jgoodies.binding.value.ValueModel#setValue(java.lang.Object)
	 */
	@SuppressWarnings("unchecked")
	public void setValue(Object rawValue) {
		Object o = setModel.getValue();
		if(o instanceof Set) {
			Set<Object> set = (Set<Object>)o;
			boolean oldValue = set.contains(key);
			// A non-Boolean value throws ClassCastException; null counts as false and removes the
			// key.
			Boolean b = (Boolean)rawValue;
			boolean newValue = Boolean.TRUE.equals(b);
			
			if(newValue) {
				set.add(key);
			} else {
				set.remove(key);
			}
			// The set is changed in place and only this adapter fires; setting the current
			// membership again fires nothing.
			support.firePropertyChange("value",oldValue,newValue);
		}
	}

	/**
	 * Adds a value change listener
	 * @see com.jgoodies.binding.value.ValueModel#addValueChangeListener(java.beans.PropertyChangeListener)
	 */
	public void addValueChangeListener(PropertyChangeListener listener) {
		support.addPropertyChangeListener(listener);
	}

	/**
	 * Removes a value change listener
	 * @see com.jgoodies.binding.value.ValueModel#removeValueChangeListener(java.beans.PropertyChangeListener)
	 */
	public void removeValueChangeListener(PropertyChangeListener listener) {
		support.removePropertyChangeListener(listener);
	}
}
