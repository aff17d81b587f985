package com.belbeno.spring.jdbc.mapper.column;

public interface IColumnMapper {
}
