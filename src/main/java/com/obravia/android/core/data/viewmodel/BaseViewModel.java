/*
 * Base class for view models that notify listeners when a named property changes, through a
 * java.beans PropertyChangeSupport owned by each instance. Listeners register per property name.
 * Events go out on the caller's thread, or, with the OnMain variants, are posted to the Android
 * main looper and delivered later. clean is an empty hook subclasses may override.
 */
package com.obravia.android.core.data.viewmodel;

import android.os.Handler;
import android.os.Looper;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseViewModel {

    /**
     * Transient, so it is left out of Java serialization; it is created in the constructor.
     */
    protected transient PropertyChangeSupport changeSupport;

    public BaseViewModel() {
        changeSupport = new PropertyChangeSupport(this);
    }

    public void addPropertyChangeListener(@NotNull String propertyName, @NotNull PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(@NotNull String propertyName, @NotNull PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(propertyName, listener);
    }

    public void firePropertyChanged(@NotNull String propertyName, @Nullable Object newValue) {
        // Passes null as the old value, so listeners are notified even when the new value has not
        // changed.
        firePropertyChanged(propertyName, null, newValue);
    }

    public void firePropertyChangedOnMain(@NotNull final String propertyName, @Nullable final Object newValue) {
        // A new Handler on the main looper is made for each call; the event fires after this
        // method returns, on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                firePropertyChanged(propertyName, newValue);
            }
        });
    }

    public void firePropertyChangedOnMain(@NotNull final String propertyName, @Nullable final Object oldValue, @Nullable final Object newValue) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                firePropertyChanged(propertyName, oldValue, newValue);
            }
        });
    }

    public void firePropertyChanged(@NotNull String propertyName, @Nullable Object oldValue, @Nullable Object newValue) {
        // PropertyChangeSupport drops the event only when old and new values are both non-null and
        // equal.
        changeSupport.firePropertyChange(new PropertyChangeEvent(this, propertyName, oldValue, newValue));
    }

    public void clean() {
    }

}
