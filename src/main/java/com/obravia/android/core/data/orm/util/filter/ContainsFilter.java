/*
 * Matches rows whose column contains the given text anywhere, using SQL LIKE with the text wrapped
 * in % wildcards.
 */
package com.obravia.android.core.data.orm.util.filter;

public class ContainsFilter implements IFilter {

    private String mContainsColumn;
    private String mContainsValue;

    public ContainsFilter(String containsColumn, String containsValue) {
        mContainsColumn = containsColumn;
        mContainsValue = containsValue;
    }

    @Override
    public String getSelectionString() {
        String query = mContainsColumn + " LIKE ?";
        return query;
    }

    @Override
    public Object[] getValues() {
        // For value "ab" the bound argument is "%ab%"; a % or _ inside the value still acts as a
        // wildcard.
        return new String[]{"%" + mContainsValue + "%"};
    }

}
