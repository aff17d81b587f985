package com.belbeno.nexpose.credentials.restriction;

import com.belbeno.nexpose.credentials.repo.RestrictionMarshallingException;

/**
 * Interface for marshallers that convert {@link IRestriction}s into and out of JSON objects
 */
public interface IRestrictionMarshaller<T extends IRestriction>
{
    // Root property type value
    String TYPE = "type";

    /**
     * Marshals this type of restriction to JSON
     *
     * @param   restriction         The restriction
     *
     * @return  The restriction as a JSON object in String format
     */
    String marshall( T restriction ) throws RestrictionMarshallingException;

    /**
     * Unmarshalls restrictions into instances of this type of restriction
     *
     * @param   json   The JSON object in String format
     *
     * @return  The restriction
     */
    T unmarshall( String json ) throws RestrictionMarshallingException;
}
