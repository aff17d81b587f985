package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The error messages of a rejected 2.1 API request, written to the client as JSON.
 */
public class RequestErrorMessages
{
  private final List<String> m_errors = new ArrayList<>();

  public void addError(String error)
  {
    m_errors.add(error);
  }

  @JsonProperty("errors")
  public List<String> getErrors()
  {
    return Collections.unmodifiableList(m_errors);
  }
}
