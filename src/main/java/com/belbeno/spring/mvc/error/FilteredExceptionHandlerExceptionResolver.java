package com.belbeno.spring.mvc.error;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.method.ControllerAdviceBean;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.method.annotation.ExceptionHandlerMethodResolver;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.servlet.mvc.method.annotation.ExceptionHandlerExceptionResolver;
import org.springframework.web.servlet.mvc.method.annotation.ServletInvocableHandlerMethod;
import org.springframework.web.util.UrlPathHelper;

/**
 * Resolves exceptions with the {@code @ExceptionHandler} methods of the controller and of the
 * controller advice, where an advice marked {@link ExceptionResolverFilter} handles the requests
 * whose paths match its patterns only. Requests whose paths match the excluded patterns are left
 * to other resolvers. An exception that a handler throws in its turn (such as a {@code RESTException}
 * with the status of the failure) goes on to the handler of that exception.
 */
public class FilteredExceptionHandlerExceptionResolver extends ExceptionHandlerExceptionResolver {

    private final String[] m_excludedPaths;
    private final PathMatcher m_pathMatcher = new AntPathMatcher();
    private final UrlPathHelper m_urlPathHelper = new UrlPathHelper();
    private final List<ControllerAdviceBean> m_advice = new ArrayList<>();

    public FilteredExceptionHandlerExceptionResolver(List<HandlerMethodArgumentResolver> argumentResolvers,
                                                     List<HandlerMethodReturnValueHandler> returnValueHandlers,
                                                     List<HttpMessageConverter<?>> messageConverters, String[] excludedPaths) {
        if (argumentResolvers != null) {
            setCustomArgumentResolvers(argumentResolvers);
        }
        if (returnValueHandlers != null) {
            setCustomReturnValueHandlers(returnValueHandlers);
        }
        setMessageConverters(messageConverters);
        m_excludedPaths = excludedPaths == null ? new String[0] : excludedPaths.clone();
    }

    @Override
    public void afterPropertiesSet() {
        super.afterPropertiesSet();
        if (getApplicationContext() != null) {
            m_advice.addAll(ControllerAdviceBean.findAnnotatedBeans(getApplicationContext()));
        }
    }

    private boolean matchesAny(String path, String[] patterns) {
        for (String pattern : patterns) {
            if (m_pathMatcher.match(pattern, path)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean shouldApplyTo(HttpServletRequest request, Object handler) {
        return !matchesAny(m_urlPathHelper.getPathWithinApplication(request), m_excludedPaths) && super.shouldApplyTo(request, handler);
    }

    @Override
    protected ServletInvocableHandlerMethod getExceptionHandlerMethod(HandlerMethod handlerMethod, Exception exception) {
        return getExceptionHandlerMethod(handlerMethod, exception, true);
    }

    /**
     * @param byCause whether a handler of the exception's cause handles the exception too
     */
    private ServletInvocableHandlerMethod getExceptionHandlerMethod(HandlerMethod handlerMethod, Exception exception, boolean byCause) {
        if (handlerMethod != null) {
            Method method = resolveMethod(new ExceptionHandlerMethodResolver(handlerMethod.getBeanType()), exception, byCause);
            if (method != null) {
                return new HandingOnHandlerMethod(handlerMethod.getBean(), method, handlerMethod);
            }
        }
        String path = currentPath();
        for (ControllerAdviceBean advice : m_advice) {
            ExceptionResolverFilter filter = AnnotationUtils.findAnnotation(advice.getBeanType(), ExceptionResolverFilter.class);
            if (filter != null && filter.value().length > 0 && (path == null || !matchesAny(path, filter.value()))) {
                continue;
            }
            if (handlerMethod != null && !advice.isApplicableToBeanType(handlerMethod.getBeanType())) {
                continue;
            }
            Method method = resolveMethod(new ExceptionHandlerMethodResolver(advice.getBeanType()), exception, byCause);
            if (method != null) {
                return new HandingOnHandlerMethod(advice.resolveBean(), method, handlerMethod);
            }
        }
        return null;
    }

    private static Method resolveMethod(ExceptionHandlerMethodResolver resolver, Exception exception, boolean byCause) {
        return byCause ? resolver.resolveMethod(exception) : resolver.resolveMethodByExceptionType(exception.getClass());
    }

    private String currentPath() {
        Object attributes = RequestContextHolder.getRequestAttributes();
        return attributes instanceof ServletRequestAttributes ? m_urlPathHelper.getPathWithinApplication(((ServletRequestAttributes) attributes).getRequest())
            : null;
    }

    /**
     * An exception handler method whose own exception, of another type than the one it handled, is
     * handled by the handler of that exception.
     */
    private class HandingOnHandlerMethod extends ServletInvocableHandlerMethod {

        private final HandlerMethod m_handlerMethod;

        HandingOnHandlerMethod(Object bean, Method method, HandlerMethod handlerMethod) {
            super(bean, method);
            m_handlerMethod = handlerMethod;
        }

        @Override
        public void invokeAndHandle(ServletWebRequest webRequest, ModelAndViewContainer mavContainer, Object... providedArgs) throws Exception {
            try {
                super.invokeAndHandle(webRequest, mavContainer, providedArgs);
            } catch (Exception thrown) {
                ServletInvocableHandlerMethod next = thrown.getClass() == providedArgs[0].getClass() ? null
                    : getExceptionHandlerMethod(m_handlerMethod, thrown, false);
                if (next == null) {
                    throw thrown;
                }
                next.setHandlerMethodArgumentResolvers(getArgumentResolvers());
                next.setHandlerMethodReturnValueHandlers(getReturnValueHandlers());
                if (thrown.getCause() != null) {
                    next.invokeAndHandle(webRequest, mavContainer, thrown, thrown.getCause(), m_handlerMethod);
                } else {
                    next.invokeAndHandle(webRequest, mavContainer, thrown, m_handlerMethod);
                }
            }
        }
    }
}
