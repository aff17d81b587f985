package com.belbeno.spring.rest.json.view;

/**
 * A view that shows the hypermedia links of resources beside the properties of the view.
 */
public abstract class HypermediaLinksView implements IPropertyView {
}
