package com.belbeno.nexpose.nsc.controller;

import com.belbeno.spring.mvc.mapping.OverrideTypeRequestMapping;

import org.springframework.web.bind.annotation.RequestMapping;

/**
 * The error controller handles requests for error dialogs and other related urls.
 */
@PrivateAPI
public class ErrorController extends BaseController
{
    /**
     * Requests for /exceptionHandler.jsp resolve to the view named exceptionHandler.
     */
    @OverrideTypeRequestMapping
    @RequestMapping("/exceptionHandler.jsp")
    public String forwardError()
    {
        return "exceptionHandler";
    }
}
