/*
 * Provides the application's primary message source, which loads localized messages from
 * properties files matched by classpath wildcard patterns across several packages.
 */
package com.belbeno.nexpose.nsc.web.config;

import com.belbeno.spring.mvc.locale.WildcardReloadableResourceBundleMessageSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;

/**
 * Configuration of localized messages
 */
@Configuration
public class LocalizationConfig {

    @Bean(name = "messageSource")
    @Primary
    public ReloadableResourceBundleMessageSource messageSource() {
        final WildcardReloadableResourceBundleMessageSource m = new WildcardReloadableResourceBundleMessageSource();
        // The classpath*: prefix searches every classpath root. A ** segment spans nested
        // packages, while a single * matches only files directly in that package.
        m.setBasenames(
                "classpath*:com/belbeno/nex/**/*.properties",
                "classpath*:com/belbeno/nexpose/report/service/*.properties",
                "classpath*:com/belbeno/nexpose/nsc/controller/**/*.properties",
                "classpath*:com/belbeno/nexpose/nsc/*.properties");
        return m;
    }

}
