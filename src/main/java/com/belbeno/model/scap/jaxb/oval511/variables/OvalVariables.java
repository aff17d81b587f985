package com.belbeno.model.scap.jaxb.oval511.variables;

public class OvalVariables {
}
