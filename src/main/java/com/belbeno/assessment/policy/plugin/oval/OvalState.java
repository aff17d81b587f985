package com.belbeno.assessment.policy.plugin.oval;

import com.belbeno.assessment.policy.plugin.oval.entity.OvalEntityBaseType;
import com.belbeno.framework.plugin.oval.IOvalState;

import java.util.ArrayList;
import java.util.List;

/**
 * An OVAL state of the content: its ID, version and the entities that collected items are
 * checked against.
 */
public class OvalState implements IOvalState {

    private final String m_id;
    private final String m_version;
    private final List<OvalEntityBaseType> m_entities;

    public OvalState(String id, String version, List<OvalEntityBaseType> entities) {
        m_id = id;
        m_version = version;
        m_entities = new ArrayList<>(entities);
    }

    public String getID() {
        return m_id;
    }

    public String getVersion() {
        return m_version;
    }

    public List<OvalEntityBaseType> getEntities() {
        return m_entities;
    }

    @Override
    public String toString() {
        return m_id + ":" + m_version;
    }
}
