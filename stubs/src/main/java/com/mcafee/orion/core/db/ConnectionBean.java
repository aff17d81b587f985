// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.orion.core.db;

import java.sql.Connection;

/**
 * Stand-in for the host program's callback: the host hands a bean the database connection it runs on.
 */
public interface ConnectionBean
{
    void setConnection(Connection connection);

    Connection getConnection();
}
