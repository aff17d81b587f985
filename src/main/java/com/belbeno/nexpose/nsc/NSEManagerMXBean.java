package com.belbeno.nexpose.nsc;

import java.util.Objects;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.ReflectionException;

/**
 * The JMX view of the console's scan engine manager, registered as
 * "com.belbeno.nexpose.nsc:type=NSEManagerMXBean". Its one attribute, read-only, is the number of
 * scan engines that the manager holds.
 */
public class NSEManagerMXBean implements DynamicMBean
{
    private static final String SCAN_ENGINE_COUNT = "ScanEngineCount";

    private final NSEManager m_manager;

    public NSEManagerMXBean(NSEManager manager)
    {
        m_manager = Objects.requireNonNull(manager, "The engine manager cannot be null.");
    }

    @Override
    public Object getAttribute(String attribute) throws AttributeNotFoundException
    {
        if (SCAN_ENGINE_COUNT.equals(attribute))
            return m_manager.getScanEngineCount();
        throw new AttributeNotFoundException(attribute);
    }

    @Override
    public AttributeList getAttributes(String[] attributes)
    {
        AttributeList list = new AttributeList();
        for (String attribute : attributes)
        {
            if (SCAN_ENGINE_COUNT.equals(attribute))
                list.add(new Attribute(attribute, m_manager.getScanEngineCount()));
        }
        return list;
    }

    /**
     * The attributes are read-only.
     */
    @Override
    public void setAttribute(Attribute attribute) throws AttributeNotFoundException
    {
        throw new AttributeNotFoundException("Read-only attribute: " + attribute.getName());
    }

    /**
     * The attributes are read-only, so none is set.
     */
    @Override
    public AttributeList setAttributes(AttributeList attributes)
    {
        return new AttributeList();
    }

    /**
     * The bean has no operations.
     */
    @Override
    public Object invoke(String actionName, Object[] params, String[] signature) throws ReflectionException
    {
        throw new ReflectionException(new NoSuchMethodException(actionName));
    }

    @Override
    public MBeanInfo getMBeanInfo()
    {
        MBeanAttributeInfo engineCount = new MBeanAttributeInfo(SCAN_ENGINE_COUNT, "int",
            "The number of scan engines of the console", true, false, false);
        return new MBeanInfo(getClass().getName(), "The console's scan engine manager",
            new MBeanAttributeInfo[] { engineCount }, null, null, null);
    }
}
