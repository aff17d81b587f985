package com.belbeno.model.scap.jaxb.oval511.datastream;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Creates the data stream bindings.
 */
@XmlRegistry
public class ObjectFactory {

    public DataStreamCollection createDataStreamCollection() {
        return new DataStreamCollection();
    }

    public DataStream createDataStream() {
        return new DataStream();
    }

    public Component createComponent() {
        return new Component();
    }

    public ComponentRef createComponentRef() {
        return new ComponentRef();
    }

    public RefListType createRefListType() {
        return new RefListType();
    }
}
