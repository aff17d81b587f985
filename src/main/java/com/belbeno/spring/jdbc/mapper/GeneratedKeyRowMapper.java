package com.belbeno.spring.jdbc.mapper;

import org.springframework.jdbc.support.KeyHolder;

/**
 * A row mapper that also maps the keys that an insert generated.
 *
 * @param <T> the key type
 */
public abstract class GeneratedKeyRowMapper<T> extends BaseRowMapper<T> {

    /**
     * @return the key read from the generated keys, or null if there are none
     */
    public abstract T mapKey(KeyHolder keyHolder);
}
