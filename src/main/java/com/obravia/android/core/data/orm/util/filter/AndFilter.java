/*
 * Joins several filters into one SQL selection combined with AND, wrapped in parentheses so it can
 * nest inside other filters. The placeholder values of the parts are merged in the same order as
 * their clauses, so each value lines up with its "?".
 */
package com.obravia.android.core.data.orm.util.filter;

import com.obravia.android.core.util.ArrayUtils;

public class AndFilter implements IFilter {

    private IFilter[] mFilters;

    public AndFilter(IFilter... filters) {
        mFilters = filters;
    }

    @Override
    public String getSelectionString() {
        String output = "( ";
        // For parts "a = ?" and "b > ?" the result is "( a = ? AND b > ? )".
        for (int i = 0; i < mFilters.length; i++) {
            output += mFilters[i].getSelectionString();
            if (i != mFilters.length - 1) {
                output += " AND ";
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
