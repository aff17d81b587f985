package com.belbeno.spring.hateoas.rel;

import org.springframework.hateoas.RelProvider;

/**
 * Gives every type the same relation names: one for an item, one for a collection.
 */
public class StaticRelProvider implements RelProvider {

    private final String m_itemRel;
    private final String m_collectionRel;

    public StaticRelProvider(String itemRel, String collectionRel) {
        m_itemRel = itemRel;
        m_collectionRel = collectionRel;
    }

    @Override
    public String getItemResourceRelFor(Class<?> type) {
        return m_itemRel;
    }

    @Override
    public String getCollectionResourceRelFor(Class<?> type) {
        return m_collectionRel;
    }

    @Override
    public boolean supports(Class<?> delimiter) {
        return true;
    }
}
