package com.belbeno.model.identity;

/**
 * A model object that has an identifier.
 *
 * @param <K> the identifier type
 */
public interface IIdentifiable<K extends IIdentifier> {

    K getID();
}
