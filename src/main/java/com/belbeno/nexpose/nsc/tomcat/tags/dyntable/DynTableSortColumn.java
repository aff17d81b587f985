package com.belbeno.nexpose.nsc.tomcat.tags.dyntable;

/**
 * Tag which specifies the information pertaining to a column by which the table shall be sorted.
 */
public class DynTableSortColumn extends DynTableColumnFormatTagSupport
{
    @Override
    protected void storeFormattedColumnAttributes(final DynTableConfiguration dynTableConfig, final DynTableConfiguration.FormattedColumnAttributes attributes)
    {
        // These columns are used only when the user has no stored sort preference.
        dynTableConfig.addSortColumnAttributes(attributes);
    }
}
