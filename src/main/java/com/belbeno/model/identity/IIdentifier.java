package com.belbeno.model.identity;

import java.io.Serializable;

/**
 * Marks the identifier types of model objects.
 */
public interface IIdentifier extends Serializable {
}
