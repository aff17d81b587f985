package com.belbeno.nexpose.nsc.web.config;

import com.belbeno.nexpose.nsc.api.legacy.v1_0.Api10Handler;
import com.belbeno.nexpose.nsc.api.legacy.v1_1.Api11Handler;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Api12Exception;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Api12Handler;
import com.belbeno.spring.validation.ValidationErrorMessageBuilder;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.ImportResource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * The console's controllers: those of the public API (scanned by PublicAPIConfig), the private
 * and version 2 API controllers of controllers.xml, and the XML API versions 1.0 to 1.2.
 */
@Configuration
@Import(PublicAPIConfig.class)
@ImportResource("classpath:com/belbeno/nexpose/nsc/web/config/controllers.xml")
public class ControllersConfig
{
    /**
     * Hands each XML API request, posted to /api/{version}/xml, to the handler of its version. As
     * a member of this configuration it is a bean of its own.
     */
    @Controller
    public static class XMLAPIController
    {
        private final Api10Handler m_api10Handler = new Api10Handler();
        private final Api11Handler m_api11Handler = new Api11Handler();
        private final Api12Handler m_api12Handler;

        public XMLAPIController(ValidationErrorMessageBuilder validationErrorMessageBuilder)
        {
            m_api12Handler = new Api12Handler(validationErrorMessageBuilder);
        }

        @RequestMapping(value = "/api/{version:1\\.[012]}/xml", method = RequestMethod.POST)
        public void handleXML(@PathVariable("version") String version, HttpServletRequest request, HttpServletResponse response)
                throws IOException, Api12Exception
        {
            if ("1.2".equals(version))
            {
                m_api12Handler.handle_xml(request, response);
            }
            else if ("1.1".equals(version))
            {
                m_api11Handler.handle_xml(request, response);
            }
            else
            {
                m_api10Handler.handle_xml(request, response);
            }
        }
    }
}
