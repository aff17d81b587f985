package com.belbeno.spring.mvc.csv;

public class MappingJackson2CSVHttpMessageConverter {
}
