/*
 * An autocomplete text view over IFilterable items whose adapter is built from pieces that
 * subclasses supply. Subclasses provide the observable collection and the list item layout
 * resource. getAutoCompleteAdapter combines these with the context into a new
 * BindableViewAutoCompleteAdapter.
 */
package com.obravia.android.autocomplete;

import android.content.Context;
import android.util.AttributeSet;

import com.obravia.android.core.data.observable.IObservableCollection;

import org.jetbrains.annotations.NotNull;

public abstract class PhoneNumberAutoCompleteTextView<M extends IFilterable> extends ObraviaAutoCompleteTextView {

    public PhoneNumberAutoCompleteTextView(Context context) {
        super(context);
    }

    public PhoneNumberAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PhoneNumberAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @NotNull
    @Override
    public BindableViewAutoCompleteAdapter<M> getAutoCompleteAdapter() {
        // This runs from the superclass constructor when attributes are given, so subclass
        // getCollection and getListItemResourceId run before the subclass's own field
        // initializers.
        return new BindableViewAutoCompleteAdapter<M>(getContext(), getListItemResourceId(), getCollection());
    }

    public abstract IObservableCollection<M> getCollection();

    public abstract int getListItemResourceId();
}
