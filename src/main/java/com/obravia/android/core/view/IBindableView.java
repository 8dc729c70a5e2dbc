/*
 * A contract for a view that fills itself from one non-null item of type T.
 */
package com.obravia.android.core.view;

import org.jetbrains.annotations.NotNull;

public interface IBindableView <T> {

    void bind(@NotNull T item);

}
