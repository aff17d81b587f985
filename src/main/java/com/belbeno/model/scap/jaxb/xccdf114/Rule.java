package com.belbeno.model.scap.jaxb.xccdf114;

public class Rule {
}
