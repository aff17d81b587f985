package com.belbeno.nexpose.nsc.api.legacy.v1_2;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlRootElement;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.core.type.filter.TypeFilter;
import org.springframework.util.ClassUtils;

/**
 * Finds the parts of the XML API 1.2 in its packages: the request handlers, and the XML root
 * elements (requests, responses and failures) that make up its JAXB context.
 */
public final class Api12ContextManager {

  private static final String API_PACKAGE = Api12ContextManager.class.getPackage().getName();

  private static List<Class<?>> ms_handlerClasses;
  private static JAXBContext ms_context;

  private Api12ContextManager() {
  }

  /**
   * @return the concrete {@link Handler} classes of the API.
   */
  public static synchronized List<Class<?>> getHandlerClasses() {
    if (ms_handlerClasses == null) {
      ms_handlerClasses = findClasses(new AssignableTypeFilter(Handler.class));
    }
    return ms_handlerClasses;
  }

  /**
   * @return the JAXB context of every XML root element of the API.
   * @throws JAXBException if the context cannot be made.
   */
  public static synchronized JAXBContext getJAXBContext() throws JAXBException {
    if (ms_context == null) {
      List<Class<?>> rootElements = findClasses(new AnnotationTypeFilter(XmlRootElement.class));
      ms_context = JAXBContext.newInstance(rootElements.toArray(new Class<?>[rootElements.size()]));
    }
    return ms_context;
  }

  private static List<Class<?>> findClasses(TypeFilter filter) {
    ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
    scanner.addIncludeFilter(filter);
    List<Class<?>> classes = new ArrayList<>();
    for (BeanDefinition definition : scanner.findCandidateComponents(API_PACKAGE)) {
      classes.add(ClassUtils.resolveClassName(definition.getBeanClassName(), Api12ContextManager.class.getClassLoader()));
    }
    return classes;
  }
}
