/*
 * Supplies a table name and its default column sort.
 */
package com.belbeno.nexpose.nsc.controller;

public interface IColumnSort
{
    public String getTableName();

    public String getDefaultColumnSort();
}
