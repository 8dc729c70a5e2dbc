/*
 * Matches rows where the column is not the given value using SQL IS NOT, which, unlike !=, treats
 * NULL as a comparable value.
 */
package com.obravia.android.core.data.orm.util.filter;

public class IsNotFilter implements IFilter {

    private String mColumnName;
    private String mValue;


    public IsNotFilter(String columnName, String value) {
        mColumnName = columnName;
        mValue = value;
    }

    @Override
    public String getSelectionString() {
        // With a NULL column, "col IS NOT ?" is true for a non-null value, where "col != ?" would
        // not match.
        return mColumnName + " IS NOT ?";
    }

    @Override
    public Object[] getValues() {
        return new String[] { mValue };
    }
}
