/*
 * A contract for list item views filled from a non-null item and its list position.
 */
package com.obravia.android.core.view;

import org.jetbrains.annotations.NotNull;

public interface IBindableListViewItem <T> {
    void bind(@NotNull T item, int position);
}
