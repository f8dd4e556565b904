package com.beldevia.ui.binding;

import com.jgoodies.binding.value.ValueModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Map;

/**
 * Exposes the entry at one key of the Map held by another ValueModel as a ValueModel of its own.
 */
public class MapValueAdapter implements ValueModel {

	private final PropertyChangeSupport support = new PropertyChangeSupport(this);

	private final ValueModel mapModel;
	private final Object key;

	public MapValueAdapter(ValueModel mapModel, Object key) {
		this.mapModel = mapModel;
		this.key = key;
		mapModel.addValueChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				// Null old and new values make PropertyChangeSupport always fire, so listeners
				// must re-read getValue after any change to the map model.
				support.firePropertyChange("value",null,null);
			}
		});
	}
	
	/**
	 * Returns the current value of the map ValueModel at 'key'
	 * @see com.jgoodies.binding.value.ValueModel#getValue()
	 */
	@SuppressWarnings("unchecked")
	public Object getValue() {
		Object map = mapModel.getValue();
		// A null or non-Map model value reads as null, the same as a missing key.
		if(map instanceof Map) return ((Map)map).get(key);
		return null;
	}

	/**
	 * Fires a property change event 'value' if the map ValueModel is a Map;
	 * stores the value at key if it's not null or a zero-length string,
	 * otherwise removes the value
	 * @see com.jgoodies.binding.value.ValueModel#setValue(java.lang.Object)
	 */
	@SuppressWarnings("unchecked")
	public void setValue(Object newValue) {
		Object o = mapModel.getValue();
		if(o instanceof Map) {
			Map<Object,Object> map = (Map<Object,Object>)o;
			Object oldValue;
			// Empty strings are removed rather than stored, so a cleared text field leaves no
			// entry.
			if(newValue == null || (newValue instanceof String && ((String)newValue).length()==0)) {
				oldValue = map.remove(key);
			} else {
				oldValue = map.put(key, newValue);
			}
			// The map is changed in place and only this adapter fires; an equal, non-null old and
			// new value fires nothing.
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
