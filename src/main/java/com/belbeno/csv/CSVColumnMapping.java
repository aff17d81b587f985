package com.belbeno.csv;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a getter whose value is a column of the CSV that {@link CSVBuilder} writes.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CSVColumnMapping
{
    /**
     * The name of the column, which the column name mapper may translate.
     */
    String name();

    /**
     * The place of the column: columns are written by increasing order.
     */
    int order();
}
