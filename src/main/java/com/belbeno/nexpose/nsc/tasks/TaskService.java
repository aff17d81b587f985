package com.belbeno.nexpose.nsc.tasks;

import java.util.List;
import java.util.Objects;

import javax.sql.DataSource;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Records which one-time tasks (such as a backfill of domain documents) a silo has completed, in
 * the task_status table of the silo's schema. The data source connects to the schema of the silo
 * of the running task or request.
 */
public class TaskService {

    private NamedParameterJdbcTemplate m_namedJDBCTemplate;

    public void setDataSource(DataSource dataSource) {
        m_namedJDBCTemplate = new NamedParameterJdbcTemplate(Objects.requireNonNull(dataSource, "The data source cannot be null"));
    }

    /**
     * @return whether the task was marked completed; a task never marked is not.
     */
    public boolean isTaskCompleted(String taskName) {
        List<Boolean> completed = m_namedJDBCTemplate.queryForList(
            "SELECT completed FROM task_status WHERE task_name = :taskName",
            new MapSqlParameterSource("taskName", taskName), Boolean.class);
        return !completed.isEmpty() && Boolean.TRUE.equals(completed.get(0));
    }

    public void setTaskCompleted(String taskName, boolean completed) {
        MapSqlParameterSource params = new MapSqlParameterSource("taskName", taskName).addValue("completed", completed);
        if (m_namedJDBCTemplate.update("UPDATE task_status SET completed = :completed WHERE task_name = :taskName", params) == 0) {
            m_namedJDBCTemplate.update("INSERT INTO task_status (task_name, completed) VALUES (:taskName, :completed)", params);
        }
    }
}
