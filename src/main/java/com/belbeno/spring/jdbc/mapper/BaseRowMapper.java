package com.belbeno.spring.jdbc.mapper;

public class BaseRowMapper<T> {
}
