package com.belbeno.csv;

/**
 * Turns the column names of {@link CSVColumnMapping}s into the headings of a CSV, such as
 * translated text.
 */
public interface ICSVColumnNameMapper
{
    String mapColumnName(String columnName);
}
