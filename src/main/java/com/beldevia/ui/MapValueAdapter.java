/*
 * Exposes one key's entry of a map, held by another value model, as a value model of its own.
 * Reads look the key up in whatever map the outer model currently holds. Writes change that map in
 * place. Listeners registered here are told of each write made through this adapter and of each
 * change to the outer model.
 */
package com.beldevia.ui;

import com.jgoodies.binding.value.ValueModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Map;

/**
 * ValueModel for a given key of a Map-valued ValueModel, analogous to
 * PropertyAdapter.
 */
public class MapValueAdapter implements ValueModel {

    /**
     * Holds this adapter's own listeners and fires their "value" events.
     */
    private final PropertyChangeSupport support = new PropertyChangeSupport(
            this);

    private final ValueModel mapModel;

    private final Object key;

    public MapValueAdapter(final ValueModel mapModel, final Object key) {
        this.mapModel = mapModel;
        this.key = key;
        // Any change to the outer model may change this key's value, so listeners are told to
        // re-read. Firing with null old and new values always delivers the event.
        mapModel.addValueChangeListener(new PropertyChangeListener() {
            public void propertyChange(final PropertyChangeEvent evt) {
                support.firePropertyChange("value", null, null);
            }
        });
    }

    @SuppressWarnings("unchecked")
    public Object getValue() {
        final Object map = mapModel.getValue();
        // If the outer model holds no map, or holds something that is not a Map, the key reads as
        // null.
        if (map instanceof Map)
            return ((Map) map).get(key);
        return null;
    }

    @SuppressWarnings("unchecked")
    public void setValue(final Object newValue) {
        final Object mapValue = mapModel.getValue();
        if (mapValue instanceof Map) {
            final Map<Object, Object> map = (Map) mapValue;
            final Object oldValue;
            // A null or empty string removes the key rather than storing it, so that value reads
            // back as null.
            if (newValue == null || newValue instanceof String
                    && ((String) newValue).length() == 0)
                oldValue = map.remove(key);
            else
                oldValue = map.put(key, newValue);
            // The event carries the value that remove or put returned as the old value. If the
            // outer model holds no map, the write is dropped and no event fires.
            support.firePropertyChange("value", oldValue, newValue);
        }
    }

    public void addValueChangeListener(final PropertyChangeListener listener) {
        support.addPropertyChangeListener(listener);
    }

    public void removeValueChangeListener(final PropertyChangeListener listener) {
        support.removePropertyChangeListener(listener);
    }

}
