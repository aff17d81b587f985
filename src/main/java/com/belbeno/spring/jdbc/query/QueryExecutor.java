package com.belbeno.spring.jdbc.query;

public class QueryExecutor {
}
