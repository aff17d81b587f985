package com.belbeno.spring.rest.json.view;

/**
 * A named view of resources: the properties that carry {@code @JsonView} of its class are shown
 * in it.
 */
public interface IPropertyView {

    /**
     * @return the name by which a request asks for the view
     */
    String getName();
}
