package com.belbeno.spring.rest.json.view;

public interface IPropertyView {
}
