/*
 * Holds a boolean in an AtomicBoolean and tells registered PropertyChangeListeners, under the
 * property name "value", whenever a call to set changes it.
 */
package io.fennezo.io12;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.concurrent.atomic.AtomicBoolean;

class ObservableBoolean {

    private final AtomicBoolean value = new AtomicBoolean();
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    public boolean get() {
        return this.value.get();
    }

    public void set(boolean newVal) {
        // getAndSet returns the previous value atomically, so only a call that flips the value
        // fires an event, and setting the same value again is silent.
        boolean old = this.value.getAndSet(newVal);
        if (old != newVal) {
            this.pcs.firePropertyChange("value", old, newVal);
        }
    }

    public void addListener(PropertyChangeListener listener) {
        this.pcs.addPropertyChangeListener(listener);
    }
}
