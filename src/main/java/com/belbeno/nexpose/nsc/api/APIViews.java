/*
 * Supplies the public API's two named JSON property views, summary and details, both built on
 * HypermediaLinksView. Each call to getViews wraps the shared static array, which holds one
 * instance of each view, in a list.
 */
package com.belbeno.nexpose.nsc.api;

import com.belbeno.lang.Collections;
import com.belbeno.spring.rest.json.view.HypermediaLinksView;
import com.belbeno.spring.rest.json.view.IPropertyView;
import com.belbeno.spring.rest.json.view.IPropertyViewProvider;

import java.util.Collection;

public class APIViews implements IPropertyViewProvider
{
    @Override
    public Collection<IPropertyView> getViews()
    {
        return Collections.listOf(ms_views);
    }

    public static class SummaryView extends HypermediaLinksView
    {
        @Override
        @SuppressWarnings("SameReturnValue")
        public String getName()
        {
            return "summary";
        }
    }

    public static class DetailsView extends HypermediaLinksView
    {
        @Override
        @SuppressWarnings("SameReturnValue")
        public String getName()
        {
            return "details";
        }
    }

    /**
     * Created once when the class loads and shared by every APIViews instance.
     */
    private static IPropertyView[] ms_views = new IPropertyView[]
    {
        new SummaryView(),
        new DetailsView()
    };
}
