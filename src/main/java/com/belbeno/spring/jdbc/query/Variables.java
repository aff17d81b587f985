package com.belbeno.spring.jdbc.query;

public class Variables {
}
