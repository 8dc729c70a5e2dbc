/*
 * Contract for a filter: a SQL selection with "?" placeholders and the values that fill them, in
 * order.
 */
package com.obravia.android.core.data.orm.util.filter;

public interface IFilter {

	public String getSelectionString();

	public Object[] getValues();

}
