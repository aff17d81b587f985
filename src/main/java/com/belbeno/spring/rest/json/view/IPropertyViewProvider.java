package com.belbeno.spring.rest.json.view;

import java.util.Collection;

/**
 * Gives the views that requests can ask for.
 */
public interface IPropertyViewProvider {

    Collection<IPropertyView> getViews();
}
