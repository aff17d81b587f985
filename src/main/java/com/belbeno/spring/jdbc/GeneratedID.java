package com.belbeno.spring.jdbc;

public class GeneratedID<T, U> {
}
