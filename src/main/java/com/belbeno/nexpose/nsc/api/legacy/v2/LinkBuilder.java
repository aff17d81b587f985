package com.belbeno.nexpose.nsc.api.legacy.v2;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * Builds the URLs of the 2.x API resources from the request mappings of their controllers.
 */
public class LinkBuilder
{
  private LinkBuilder()
  {
  }

  /**
   * Builds the URL of a controller method: the request's context path, the controller's mapping
   * and the method's mapping, with the path variables filled from the given map.
   *
   * @param controller the controller class.
   * @param methodName the name of the mapped method.
   * @param variables the values of the path variables.
   * @param request the current request.
   * @return the absolute URL.
   */
  public static String buildURL(Class<?> controller, String methodName, Map<String, ?> variables,
                                HttpServletRequest request)
  {
    String path = firstPath(AnnotatedElementUtils.findMergedAnnotation(controller, RequestMapping.class));
    RequestMapping methodMapping = null;
    for (Method method : controller.getMethods())
    {
      if (method.getName().equals(methodName))
      {
        methodMapping = AnnotatedElementUtils.findMergedAnnotation(method, RequestMapping.class);
        if (methodMapping != null)
          break;
      }
    }
    if (methodMapping == null)
      throw new IllegalArgumentException("No request mapping for " + controller.getName() + "." + methodName);
    path += firstPath(methodMapping);
    return ServletUriComponentsBuilder.fromContextPath(request).path(path).buildAndExpand(variables).toUriString();
  }

  /**
   * @param request the current request.
   * @return the URL that was requested, with its query.
   */
  public static URI buildRequestedURL(HttpServletRequest request)
  {
    return ServletUriComponentsBuilder.fromRequest(request).build().toUri();
  }

  private static String firstPath(RequestMapping mapping)
  {
    if (mapping == null)
      return "";
    String[] paths = mapping.value().length > 0 ? mapping.value() : mapping.path();
    return paths.length > 0 ? paths[0] : "";
  }
}
