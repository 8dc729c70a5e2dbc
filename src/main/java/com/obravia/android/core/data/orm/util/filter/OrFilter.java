/*
 * Joins several filters into one SQL selection combined with OR, wrapped in parentheses so it
 * keeps its meaning when nested inside an AND. Values are merged in clause order, so each lines up
 * with its "?".
 */
package com.obravia.android.core.data.orm.util.filter;

import com.obravia.android.core.util.ArrayUtils;

public class OrFilter implements IFilter {

    private IFilter[] mFilters;

    public OrFilter(IFilter... filters) {
        mFilters = filters;
    }

    @Override
    public String getSelectionString() {
        String output = "( ";
        // For parts "a < ?" and "b IS NOT NULL" the result is "( a < ? OR b IS NOT NULL )", and
        // only one value is bound.
        for (int i = 0; i < mFilters.length; i++) {
            output += mFilters[i].getSelectionString();
            if (i != mFilters.length - 1) {
                output += " OR ";
            }
        }
        return output + " )";
    }

    @Override
    public String[] getValues() {
        Object[][] valuesArray = new Object[mFilters.length][];
        for (int i = 0; i < mFilters.length; i++) {
            valuesArray[i] = mFilters[i].getValues();
        }
        Object[] mergedArrays = ArrayUtils.mergeArrays(valuesArray);
        String[] output = new String[mergedArrays.length];
        for (int i = 0; i < mergedArrays.length; i++) {
            // Each value is cast to String, so a part returning non-String values throws
            // ClassCastException here.
            output[i] = (String) mergedArrays[i];
        }
        return output;
    }
}
