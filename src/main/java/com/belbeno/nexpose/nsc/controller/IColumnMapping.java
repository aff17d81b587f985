/*
 * Maps a column's front-end name to its back-end name.
 */
package com.belbeno.nexpose.nsc.controller;

public interface IColumnMapping
{
    public String getFrontEndColumnName();

    public String getBackEndColumnName();
}
