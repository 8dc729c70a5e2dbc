/*
 * Matches rows whose column equals any of a set of values, building one placeholder per value so
 * each value is bound rather than written into the SQL.
 */
package com.obravia.android.core.data.orm.util.filter;

import java.util.List;

public class InFilter implements IFilter {

    private String column;
    private String[] values;

    private InFilter() {}

    public InFilter(String column, List<String> values) {
        this.column = column;
        // toArray copies the list, so later changes to the list do not affect the filter.
        this.values = values.toArray(new String[values.size()]);
    }

    public InFilter(String column, String[] values) {
        this.column = column;
        this.values = values;
    }

    @Override
    public String getSelectionString() {
        // For three values this yields "col IN (?,?,?)"; an empty array gives "col IN ()".
        String query = column + " IN (";
        for (int i = 0; i < values.length; i++) {
            query += "?";
            if (i < values.length - 1) {
                query += ",";
            }
        }
        query += ")";
        return query;
    }

    @Override
    public Object[] getValues() {
        return values;
    }

}
