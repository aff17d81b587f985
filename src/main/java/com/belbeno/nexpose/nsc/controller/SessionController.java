package com.belbeno.nexpose.nsc.controller;

import com.belbeno.nex.system.auth.SecurityContextHolderFacade;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Controller to handle touching of the HTTP session
 *
 */
@PrivateAPI
public class SessionController extends BaseController {

    /**
     * Touch the session to keep it alive. Must be served by /session/touch
     */
    @RequestMapping(value={"/session/touch"}, method={RequestMethod.GET, RequestMethod.HEAD})
    @ResponseStatus(HttpStatus.OK)
    public void touchSession() {
        // the servlet layer updates the last access on (almost) all get requests,
        // no custom code needs to run in this method
    }

    /* Returns silo name, session ID, user name and session timeout*/
    @RequestMapping(value={"/session/info"}, method={RequestMethod.GET, RequestMethod.HEAD})
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public Map<String, Object> info(HttpServletRequest request) {
        // getSession() creates a session if the request has none.
        HttpSession session = request.getSession();
        Map<String, Object> result = new HashMap<>();
        if(session.getAttribute("nexpose.silo.id") != null){
            result.put("siloName",session.getAttribute("nexpose.silo.id").toString());
        }
        String sessionId = RequestContextHolder.currentRequestAttributes().getSessionId();
        // sessionID is left out of the map when no session ID is available.
        if(sessionId != null){
            result.put("sessionID",sessionId);
        }
        result.put("userName",SecurityContextHolderFacade.getUser().getUserName());
        long timeout = System.currentTimeMillis();
        long lastAccessedTime = session.getLastAccessedTime();
        double dif = (timeout - lastAccessedTime)/1000.0;
        // This is the number of seconds remaining, rounded up. For example, an interval of 1800 s
        // with the last access 90.2 s ago gives ceil(1709.8) = 1710. A negative interval, meaning
        // the session never times out, gives a negative result.
        result.put("timeout", (long) Math.ceil(session.getMaxInactiveInterval() - dif));
        return result;
    }

    @RequestMapping(value={"/session/product/registration"}, method={RequestMethod.GET, RequestMethod.HEAD})
    @ResponseBody
    public void setRegistrationPromptDisplayed(HttpServletRequest request) {
        // The attribute is stored in the session so that later requests see it.
        request.getSession().setAttribute("showRegistrationMessage", false);
    }
}
