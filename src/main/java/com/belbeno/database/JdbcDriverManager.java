package com.belbeno.database;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Connects to databases through the JDBC driver of a class name, as loaded by this program.
 */
public final class JdbcDriverManager
{
    /**
     * Connects with the driver of the class to the URL.
     *
     * @param server The server, port and database that the URL names, for the error message.
     */
    public static Connection getLatestDriverConnection(String driverClassName, String url, String server, String port,
                                                       String database, Properties properties) throws SQLException
    {
        Driver driver;
        try
        {
            driver = (Driver)Class.forName(driverClassName).getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException | ClassCastException exception)
        {
            throw new SQLException("The JDBC driver " + driverClassName + " cannot be loaded.", exception);
        }

        Connection connection = driver.connect(url, properties);
        if (connection == null)
            throw new SQLException("The driver " + driverClassName + " does not accept the URL for " + database + " on "
                + server + ":" + port + ".");
        return connection;
    }

    private JdbcDriverManager()
    {
    }
}
