/*
 * Builds one ServiceRisk per result row from the svc_id, svc_name, riskweight, ep_proto and
 * ep_port columns, in the constructor's argument order; under JDBC rules a SQL NULL in a numeric
 * column arrives as 0.
 */
package com.belbeno.nexpose.risk;

import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ServiceRiskRowMapper extends BaseRowMapper<ServiceRisk>
{

    /* (non-Javadoc)
     * @see com.belbeno.spring.jdbc.mapper.BaseRowMapper#processRow(java.sql.ResultSet)
     */
    @Override
    protected ServiceRisk processRow(ResultSet resultSet) throws SQLException
    {
        return new ServiceRisk( 
                    resultSet.getInt( "svc_id" ), 
                    resultSet.getString( "svc_name" ), 
                    resultSet.getFloat( "riskweight" ),
                    resultSet.getShort( "ep_proto" ),
                    resultSet.getInt( "ep_port" )
                );
    }

}
