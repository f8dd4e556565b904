/*
 * Keeps property change listeners per property name, with the null name holding listeners for all
 * properties. Repeated registrations are counted, so each registration receives its own call.
 * Listener maps are WeakHashMaps, so a listener no longer strongly referenced elsewhere drops out
 * without being removed.
 */
package com.beldevia.data;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class BoundBean {

    private final Map<String, Map<PropertyChangeListener, Integer>> listeners
        = new HashMap<String, Map<PropertyChangeListener, Integer>>();

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        addPropertyChangeListener(null, listener);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        if (listener == null)
            return;
        Map<PropertyChangeListener, Integer> set = listeners.get(propertyName);
        if (set == null) {
            set = new WeakHashMap<PropertyChangeListener, Integer>();
            listeners.put(propertyName, set);
        }
        Integer count = set.get(listener);
        if (count == null)
            count = 1;
        else
            count++;
        // Adding the same listener twice stores 2, and it is then called twice per event.
        set.put(listener, count);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        removePropertyChangeListener(null, listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        Map<PropertyChangeListener, Integer> set = listeners.get(propertyName);
        if (set == null)
            return;
        Integer count = set.remove(listener);
        if (count == null)
            return;
        // Removal undoes one registration: a count of 2 becomes 1, and removing the last
        // registration of the last listener drops the property's map.
        if (count > 1)
            set.put(listener, count - 1);
        else if (set.isEmpty())
            listeners.remove(propertyName);
    }

    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        PropertyChangeEvent evt = new PropertyChangeEvent(this, propertyName, oldValue, newValue);
        // General listeners run first, then those for the named property; a listener registered
        // both ways is called once for each.
        notifyListeners(null, evt);
        if (propertyName != null)
            notifyListeners(propertyName, evt);
    }

    private void notifyListeners(String propertyName, PropertyChangeEvent evt) {
        Map<PropertyChangeListener, Integer> set = listeners.get(propertyName);
        if (set == null)
            return;
        for (Map.Entry<PropertyChangeListener, Integer> e : set.entrySet()) {
            for (int i = e.getValue(); i > 0; i--)
                e.getKey().propertyChange(evt);
        }
    }

}
