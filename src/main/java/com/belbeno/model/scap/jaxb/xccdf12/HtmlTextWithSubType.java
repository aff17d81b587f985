package com.belbeno.model.scap.jaxb.xccdf12;

public class HtmlTextWithSubType {
}
