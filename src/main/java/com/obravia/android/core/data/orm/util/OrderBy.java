package com.obravia.android.core.data.orm.util;

/**
 * One ORDER BY term; toString() gives its SQL text, e.g. "Date DESC".
 */
public class OrderBy {
    private final String mColumn;
    private final Order mOrder;

    private OrderBy(String column, Order order) {
        mColumn = column;
        mOrder = order;
    }

    public static OrderBy create(String column, Order order) {
        return new OrderBy(column, order);
    }

    @Override
    public String toString() {
        return mColumn + " " + mOrder.name();
    }
}
