/*
 * Only the ORDER BY clause is read. Ascending id matches insertion order because log ids
 * autoincrement.
 */
package com.dorbefen.locationmanager.data;

/**
 * Selects the log rows that TSLog.uploadLog sends: all of them, oldest first.
 */
public class SQLQuery {

    public static SQLQuery create() {
        return new SQLQuery();
    }

    public String getOrderBy() {
        return "id ASC";
    }
}
