/*
 * Converts attribute sets between the model's Attribute and the API's AttributeResource, mapping
 * key to name and value to value through two shared stateless Guava functions. Both methods treat
 * a null collection as empty and otherwise build a new HashSet, so duplicates collapse according
 * to the element type's equals.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.assembler;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.belbeno.model.asset.types.Attribute;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.AttributeResource;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

public final class CommonAssembler
{
    /**
     * Private constructor to prevent instantiation
     */
    private CommonAssembler()
    {
    }

    /**
     * Maps an API key/value pair to a model Attribute with the same name and value, with no
     * filtering of null or empty keys.
     */
    private static final Function<AttributeResource, Attribute> ms_attributeTransform = new Function<AttributeResource, Attribute>()
    {
        @Override
        public Attribute apply(final AttributeResource input)
        {
            return new Attribute(input.getKey(), input.getValue());
        }
    };

    private static final Function<Attribute, AttributeResource> ms_attributeResourceTransform = new Function<Attribute, AttributeResource>()
    {
        @Override
        public AttributeResource apply(final Attribute attribute)
        {
            return new AttributeResource().setKey(attribute.getName()).setValue(attribute.getValue());
        }
    };

    /**
     * For null it returns Collections.emptySet(), which is immutable, so callers must not add to
     * it. Otherwise Sets.newHashSet copies the lazily transformed view into a new mutable set
     * right away.
     */
    public static Set<Attribute> asAttributes(final Collection<AttributeResource> collection)
    {
        if (collection == null)
            return Collections.emptySet();
        final Set<Attribute> resultSet = Sets.newHashSet(
                Iterables.transform(collection, ms_attributeTransform));
        return resultSet;
    }

    public static Set<AttributeResource> attributesAsResources(final Collection<Attribute> collection)
    {
        if (collection == null)
            return Collections.emptySet();
        final Set<AttributeResource> resultSet = Sets.newHashSet(
                Iterables.transform(collection, ms_attributeResourceTransform));
        return resultSet;
    }
}
