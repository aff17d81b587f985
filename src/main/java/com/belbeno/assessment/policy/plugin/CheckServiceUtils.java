package com.belbeno.assessment.policy.plugin;

import com.belbeno.assessment.policy.service.PolicyCheckService;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Helpers of the policy check services.
 */
public class CheckServiceUtils {

    private CheckServiceUtils() {
    }

    /**
     * The framework version that a check service declares: the static int constant of the
     * service class, a class of the check services' package, as the requester's class loader
     * sees it.
     *
     * @param requester the class that asks, whose class loader loads the service
     * @param serviceName the simple name of the check service class, such as "PolicyCheckService"
     * @param fieldName the name of its static int constant, such as "FRAMEWORK_VERSION"
     * @return the value of the constant
     * @throws IllegalStateException if the service or its constant cannot be found
     */
    public static int getFrameworkVersion(Class<?> requester, String serviceName, String fieldName) {
        String className = PolicyCheckService.class.getPackage().getName() + "." + serviceName;
        try {
            ClassLoader loader = requester.getClassLoader() != null ? requester.getClassLoader() : CheckServiceUtils.class.getClassLoader();
            Field field = Class.forName(className, true, loader).getField(fieldName);
            if (!Modifier.isStatic(field.getModifiers())) {
                throw new IllegalStateException("The field " + className + "." + fieldName + " is not static.");
            }
            return field.getInt(null);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
            throw new IllegalStateException("Cannot read the framework version " + className + "." + fieldName + ".", e);
        }
    }
}
