package com.belbeno.spring.jdbc.mapper.identity;

public class TypeSafeIntegerIDRowMapper<T> {
}
