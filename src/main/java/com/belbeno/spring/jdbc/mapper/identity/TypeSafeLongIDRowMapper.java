package com.belbeno.spring.jdbc.mapper.identity;

public class TypeSafeLongIDRowMapper<T> {
}
