/*
 * Joins the given column names with commas and no spaces to form the text after GROUP BY, e.g.
 * {"a","b"} gives "a,b" and an empty array gives "".
 */
package com.obravia.android.core.data.orm.query;

import org.jetbrains.annotations.NotNull;

public class GroupBy {
    @NotNull
    private String[] mColumnNames;

    public GroupBy(@NotNull String[] columnNames) {
        this.mColumnNames = columnNames;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < mColumnNames.length; i++) {
            sb.append(mColumnNames[i]);

            if (i < mColumnNames.length - 1) {
                sb.append(",");
            }
        }

        return sb.toString();
    }
}
