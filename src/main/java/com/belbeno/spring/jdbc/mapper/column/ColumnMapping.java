package com.belbeno.spring.jdbc.mapper.column;

public class ColumnMapping {
}
