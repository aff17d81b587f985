package com.belbeno.spring.jdbc;

public class TransactionManagerSupport<T> {
}
