package com.belbeno.model.scap.jaxb.oval511.datastream;

public class DataStream {
}
