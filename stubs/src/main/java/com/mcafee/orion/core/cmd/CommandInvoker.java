// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.orion.core.cmd;

import com.mcafee.orion.core.auth.OrionUser;
import com.mcafee.orion.core.auth.UserAware;
import com.mcafee.orion.core.db.ConnectionBean;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Stand-in for the host program's command invoker. Commands are registered under their spec's
 * name; each run gets a new command, its parameters through its setters, the acting user and a
 * database connection in its own transaction, committed when the command returns and rolled back
 * when it throws. Auditable commands leave their status message in the audit log.
 */
public class CommandInvoker
{
    private static final Logger ms_audit = Logger.getLogger("audit");

    private final Map<String, Supplier<? extends EnhancedCommandBase>> m_commands = new HashMap<>();
    private final DataSource m_dataSource;

    public CommandInvoker(DataSource dataSource)
    {
        m_dataSource = dataSource;
    }

    public void register(Supplier<? extends EnhancedCommandBase> commandFactory)
    {
        m_commands.put(commandFactory.get().getSpec().getName(), commandFactory);
    }

    public Object invoke(String commandName, Map parameters, OrionUser user) throws Exception
    {
        Supplier<? extends EnhancedCommandBase> factory = m_commands.get(commandName);
        if (factory == null)
            throw new IllegalArgumentException("No such command: " + commandName);
        EnhancedCommandBase command = factory.get();
        if (command instanceof UserAware)
            ((UserAware) command).setUser(user);
        for (Object entry : parameters.entrySet())
        {
            Map.Entry parameter = (Map.Entry) entry;
            setParameter(command, (String) parameter.getKey(), parameter.getValue());
        }
        Connection connection = null;
        try
        {
            if (command instanceof ConnectionBean)
            {
                connection = m_dataSource.getConnection();
                connection.setAutoCommit(false);
                ((ConnectionBean) command).setConnection(connection);
            }
            Object result = command.invoke();
            if (connection != null)
                connection.commit();
            if (command instanceof Auditable)
                ms_audit.info(commandName + " (priority " + ((Auditable) command).getPriority() + "): " + command.getStatusMessage());
            return result;
        }
        catch (Exception e)
        {
            if (connection != null)
                connection.rollback();
            throw e;
        }
        finally
        {
            if (connection != null)
                connection.close();
        }
    }

    private static void setParameter(Object command, String name, Object value) throws Exception
    {
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : command.getClass().getMethods())
        {
            if (method.getName().equals(setter) && method.getParameterCount() == 1
                && (value == null || method.getParameterTypes()[0].isInstance(value)))
            {
                method.invoke(command, value);
                return;
            }
        }
        throw new IllegalArgumentException("Command " + command.getClass().getSimpleName() + " takes no parameter " + name);
    }
}
