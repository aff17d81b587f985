/*
 * Lists the Spring MVC handler mappings registered in a RequestMappingHandlerMapping as a
 * fixed-width text table. Each mapping is copied into a MappingInfo holding its controller class,
 * HTTP methods, media types and path patterns. The copies are sorted by controller simple name and
 * then by first path pattern. Rows are then printed with a separator line whenever the controller
 * changes, and the controller name appears only on the first row of its group.
 */
package com.belbeno.nexpose.nsc.console;

import com.google.common.base.Joiner;
import com.belbeno.contracts.Contracts;
import com.belbeno.nex.cmd.CommandExecutionException;
import com.belbeno.nex.cmd.ConsoleCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * Defines the show mvc mappings command.
 */
public class ShowMVCMappingsCommand extends ConsoleCommand {

    /**
     * Source of the handler-method map read on each execute call.
     */
    private RequestMappingHandlerMapping m_requestMappingHandlerMapping;

    public ShowMVCMappingsCommand(RequestMappingHandlerMapping requestMappingHandlerMapping) {
        super("^\\s*show\\s*mvc\\s*mappings$", 
              "show mvc mappings",
              "Displays the currently registered MVC request handler mappings.", 
              false);
        
        m_requestMappingHandlerMapping =
                Contracts.nonNullValue(requestMappingHandlerMapping, "session registry");
    }

    @Override
    public String execute(final Map formalParameters) throws CommandExecutionException {
        
        final StringBuilder mappings = new StringBuilder();

        mappings.append(String.format("+-----------------------------------------------+---------------------------+--------------------------------+---------------------------------+---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------+%n"));

        mappings.append(String.format("| Controller                                    | Methods(s)                | Consumes                       | Produces                        | Paths(s)                                                                                                                                                                        |%n"));

        mappings.append(String.format("+-----------------------------------------------+---------------------------+--------------------------------+---------------------------------+---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------+%n"));

        Joiner commaJoin = Joiner.on(", ");
        
        // Convert the mappings to MappingInfo objects.
        final List<MappingInfo> mappingInfos = new ArrayList<>();
        // The handler-method map is keyed by request condition info, with the handler method as
        // the value; both are needed to build each row.
        for (Map.Entry<RequestMappingInfo, HandlerMethod> mapping : 
             m_requestMappingHandlerMapping.getHandlerMethods().entrySet()) {
            mappingInfos.add(new MappingInfo(mapping.getValue(), mapping.getKey()));
        }

        // Sort the mapping info objects so controllers with more than one mapping show up together.
        Collections.sort(mappingInfos);
        
        // Generate the output.
        String lastController = null;
        for (MappingInfo mappingInfo : mappingInfos) {
            final String controller = mappingInfo.m_class.getSimpleName();
            // No separator is added before the first row, because the header already ends with a
            // border line.
            if (lastController != null && !controller.equals(lastController)) {
                mappings.append(String.format(
                        "+-----------------------------------------------+---------------------------+--------------------------------+---------------------------------+---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------+%n"));
            }
            mappings.append(String.format(
                    "| %-45s | %-25s | %-30s |  %-30s | %-175s |%n",
                    controller.equals(lastController) ? "" : controller,
                    mappingInfo.m_methods.isEmpty() ? "*" : commaJoin.join(mappingInfo.m_methods),
                    mappingInfo.m_consumes.isEmpty() ? MediaType.ALL : 
                        commaJoin.join(mappingInfo.m_consumes),
                    mappingInfo.m_produces.isEmpty() ? MediaType.ALL : 
                        commaJoin.join(mappingInfo.m_produces),
                    mappingInfo.m_patterns.size() <= 1 ? mappingInfo.m_patterns.iterator().next() :
                                                         commaJoin.join(mappingInfo.m_patterns)));
            // Controllers are tracked by simple name, so two controllers with the same simple name
            // in different packages merge into one group under one name.
            lastController = controller;
        }

        mappings.append(String.format("+-----------------------------------------------+---------------------------+--------------------------------+---------------------------------+---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------+%n"));

        return "MVC request handler mappings:\n"+mappings.toString();
    }

    /**
     * Holds the pieces of information needed to display an MVC request handler mapping.
     */
    private static class MappingInfo implements Comparable<MappingInfo> {
        /**
         * Taken from HandlerMethod.getBeanType, and only its simple name is displayed or compared.
         */
        private Class<?> m_class;
        private Set<RequestMethod> m_methods;
        private Set<MediaType> m_consumes;
        private Set<MediaType> m_produces;
        private Set<String> m_patterns;
        
        /**
         * Copies each condition's set once so that sorting and printing read plain fields.
         */
        public MappingInfo(HandlerMethod handlerMethod, RequestMappingInfo requestMappingInfo) {
            m_class = handlerMethod.getBeanType();
            m_methods = requestMappingInfo.getMethodsCondition().getMethods();
            m_consumes = requestMappingInfo.getConsumesCondition().getConsumableMediaTypes();
            m_produces = requestMappingInfo.getProducesCondition().getProducibleMediaTypes();
            m_patterns = requestMappingInfo.getPatternsCondition().getPatterns();
        }

        @Override
        public int compareTo(MappingInfo other) {
            // Orders by controller simple name, and breaks ties with the first element of each
            // pattern set in that set's iteration order. Two rows with the same simple name and
            // the same first pattern compare as equal.
            int rc = m_class.getSimpleName().compareTo(other.m_class.getSimpleName());
            if (rc == 0) {
                rc = (m_patterns.iterator().next()).compareTo(other.m_patterns.iterator().next());
            }
            return rc;
        }
    }
}
