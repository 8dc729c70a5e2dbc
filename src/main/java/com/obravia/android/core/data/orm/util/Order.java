/*
 * Sort direction values, descending or ascending.
 */
package com.obravia.android.core.data.orm.util;

public enum Order {
    DESC, ASC
}
