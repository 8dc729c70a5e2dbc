package com.obravia.android.core.data.adapters;

public interface IBindable {
    // used to look up the layout that will be inflated and as the item's view type

    int getViewType();
}
