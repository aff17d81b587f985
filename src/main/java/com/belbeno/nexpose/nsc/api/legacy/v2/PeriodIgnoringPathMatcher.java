package com.belbeno.nexpose.nsc.api.legacy.v2;

import org.springframework.util.AntPathMatcher;

/**
 * Path matcher of the controller mappings that keeps periods in path variables. Spring's suffix
 * pattern matching tries each pattern with ".*" appended first, so "/sites/{name}" would read
 * "a.b.c" as the name "a.b" with the extension "c". This matcher never matches those suffix
 * patterns, so the plain pattern takes the whole value.
 */
public class PeriodIgnoringPathMatcher extends AntPathMatcher
{
  private static final String SUFFIX_PATTERN = ".*";

  @Override
  public boolean match(String pattern, String path)
  {
    return !pattern.endsWith(SUFFIX_PATTERN) && super.match(pattern, path);
  }
}
