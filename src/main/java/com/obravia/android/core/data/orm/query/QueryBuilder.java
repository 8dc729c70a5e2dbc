/*
 * Builds SQLite-style query text for one table from optional parts that are set through chained
 * setters, each returning the same builder. generateSql and generateCountSql join the parts in the
 * fixed order WHERE, GROUP BY, ORDER BY, LIMIT and skip any part left null. generateSelectionArgs
 * reads the values of the same filter, so its result goes with the selection string that filter
 * put into the SQL.
 */
package com.obravia.android.core.data.orm.query;

import com.obravia.android.core.data.orm.util.OrderBy;
import com.obravia.android.core.data.orm.util.filter.IFilter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QueryBuilder {
    @NotNull
    private String tableName = "";
    @Nullable
    private IFilter mWhereFilter;
    @Nullable
    private OrderBy mOrderBy;
    @Nullable
    private GroupBy mGroupBy;
    @Nullable
    private Integer mLimit;

    public QueryBuilder() {
    }

    public QueryBuilder setTable(@NotNull String tableName) {
        this.tableName = tableName;
        return this;
    }

    public QueryBuilder setWhereFilter(@Nullable IFilter whereFilter) {
        this.mWhereFilter = whereFilter;
        return this;
    }

    public QueryBuilder setOrderBy(@Nullable OrderBy orderBy) {
        this.mOrderBy = orderBy;
        return this;
    }

    public QueryBuilder setLimit(@Nullable Integer limit) {
        this.mLimit = limit;
        return this;
    }

    public QueryBuilder setGroupBy(@Nullable GroupBy groupBy) {
        this.mGroupBy = groupBy;
        return this;
    }

    /**
     * Same clauses as generateSql, but counts rows; with a GROUP BY this yields one count per
     * group. For example, table "t" with limit 5 gives "SELECT COUNT(*) FROM t LIMIT 5".
     */
    public String generateCountSql() {
        String sql =
                "SELECT COUNT(*) "
                        + "FROM "
                        + this.tableName
                        + (mWhereFilter != null ? " WHERE " + mWhereFilter.getSelectionString() : "")
                        + (mGroupBy != null ? " GROUP BY " + mGroupBy.toString() : "")
                        + (mOrderBy != null ? " ORDER BY " + mOrderBy.toString() : "")
                        + (mLimit != null ? " LIMIT " + mLimit : "");

        return sql;
    }

    @NotNull
    public String generateSql() {
        // Each part is pasted in as text, so the table name, the group and order strings and the
        // limit appear in the SQL exactly as they print.
        String sql =
                "SELECT * "
                        + "FROM "
                        + this.tableName
                        + (mWhereFilter != null ? " WHERE " + mWhereFilter.getSelectionString() : "")
                        + (mGroupBy != null ? " GROUP BY " + mGroupBy.toString() : "")
                        + (mOrderBy != null ? " ORDER BY " + mOrderBy.toString() : "")
                        + (mLimit != null ? " LIMIT " + mLimit : "");

        return sql;
    }

    @Nullable
    public String[] generateSelectionArgs() {
        // With no filter this returns an empty array, not null, and getFilterArgs also never
        // returns null.
        if (mWhereFilter != null) {
            return getFilterArgs(mWhereFilter);
        } else {
            return new String[] {};
        }
    }

    /**
     * Converts each filter value with toString, keeping the filter's order, e.g. values {3, "x"}
     * give {"3", "x"}; a null values array gives an empty array.
     */
    private String[] getFilterArgs(IFilter filter) {
        Object[] filterArgs = filter.getValues();

        String[] args;

        if (filterArgs == null) {
            args = new String[0];
        } else {
            args = new String[filterArgs.length];
            for (int i = 0; i < filterArgs.length; i++) {
                args[i] = filterArgs[i].toString();
            }
        }

        return args;
    }

}
