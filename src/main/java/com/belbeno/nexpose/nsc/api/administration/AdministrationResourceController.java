/*
 * Exposes console command execution over the public API at /api/{version}/administration/commands.
 * An OPTIONS request advertises the allowed methods. A POST hands the raw request body to the
 * console command executor as a command and returns its output. Both endpoints require the global
 * all privilege and are supported from V3, with the default upper bound also V3. Command failures
 * are rethrown as RESTException with a status chosen by exception type.
 */
package com.belbeno.nexpose.nsc.api.administration;

import com.belbeno.nex.cmd.CommandExecutionException;
import com.belbeno.nex.cmd.NoSuchCommandException;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.aop.RequiresPrivilege;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.PublicAPI;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.nexpose.nsc.console.IConsoleCommandExecutor;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;
import com.belbeno.spring.rest.controller.URLVersionedController;
import com.belbeno.spring.rest.error.RESTException;
import com.belbeno.spring.rest.header.SupportsFeatures;
import com.belbeno.spring.rest.header.SupportsHeader;
import com.belbeno.spring.rest.resource.Discoverable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@PublicAPI
public class AdministrationResourceController extends URLVersionedController<APIVersion>
{
    public AdministrationResourceController()
    {
        // Leaves the version link builder factory null for the parent.
        this(null);
    }

    @Autowired
    public AdministrationResourceController(URLVersionLinkBuilderFactory<APIVersion> versionLinkBuilderFactory)
    {
        super(versionLinkBuilderFactory);
    }

    /**
     * Injected into the field rather than through the constructor, so it stays null until Spring
     * has populated the bean. commandsExecute depends on it being set.
     */
    @Autowired
    private IConsoleCommandExecutor m_consoleCommandExecutor;

    @RequestMapping(value = "/administration/commands", method = RequestMethod.OPTIONS)
    @Discoverable("Console Commands")
    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    @Supported(from = APIVersion.V3)
    public ResponseEntity<Void> commandsOptions()
    {
        // Answers 204 No Content with an Allow header for OPTIONS and POST and a Supports header
        // built from an empty feature array.
        return ResponseEntity.noContent().allow(HttpMethod.OPTIONS, HttpMethod.POST)
            .header("Supports", new String[] { SupportsHeader.features(new SupportsFeatures[0]) }).build();
    }

    @RequestMapping(value = "/administration/commands", method = RequestMethod.POST)
    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    @Supported(from = APIVersion.V3)
    public ResponseEntity<String> commandsExecute(@RequestBody String command)
        throws CommandExecutionException
    {
        // The whole request body is taken as the command string, and the executor's text result is
        // returned with 200.
        return ResponseEntity.ok(m_consoleCommandExecutor.executeConsoleCommand(command));
    }

    @ExceptionHandler
    @SuppressWarnings("unused")
    public void handleNoSuchCommandException(NoSuchCommandException consoleCommandExecutionException)
    {
        // Handlers declared in this controller cover only its own methods, and Spring prefers the
        // handler with the closest exception type. An unknown command is rethrown as a 400 whose
        // argument is the command that was not found.
        throw new RESTException(consoleCommandExecutionException, HttpStatus.BAD_REQUEST,
            consoleCommandExecutionException.getCommand());
    }

    @ExceptionHandler
    @SuppressWarnings("unused")
    public void handleCommandExecutionException(CommandExecutionException consoleCommandExecutionException)
    {
        // Any other execution failure is rethrown as a 500 carrying the exception's message.
        throw new RESTException(consoleCommandExecutionException, HttpStatus.INTERNAL_SERVER_ERROR,
            consoleCommandExecutionException.getMessage());
    }
}
