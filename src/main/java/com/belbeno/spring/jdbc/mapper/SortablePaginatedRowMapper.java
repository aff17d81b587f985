package com.belbeno.spring.jdbc.mapper;

public class SortablePaginatedRowMapper<T> {
}
