package com.belbeno.nexpose.credentials.restriction;

import com.belbeno.nexpose.credentials.repo.RestrictionMarshallingException;

import net.sf.json.JSONObject;

/**
 * Template class for JSON marshallers
 */
abstract class RestrictionAdapter<T extends IRestriction> implements IRestrictionMarshaller<T>
{
    @Override
    public final String marshall( T restriction ) throws RestrictionMarshallingException
    {
        JSONObject jsonObject = new JSONObject();
        // Every marshalled object carries its type, which BooleanAndRestrictionMarshaller reads to
        // pick a child's marshaller. Subclasses add their own fields to this object.
        jsonObject.put( IRestrictionMarshaller.TYPE, restriction.getType() );
        return marshall( jsonObject, restriction );
    }

    /**
     * Template method for marshalling to a JSON object
     *
     * @param   jsonObject      The JSON object to use to construct the string
     */
    public abstract String marshall( JSONObject jsonObject, T restriction ) throws RestrictionMarshallingException;
}
