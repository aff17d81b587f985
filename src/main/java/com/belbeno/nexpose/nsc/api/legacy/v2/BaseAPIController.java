package com.belbeno.nexpose.nsc.api.legacy.v2;

import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.RequestErrorMessages;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Base of the legacy 2.x API controllers: holds the message source that their error handlers
 * resolve messages with, and answers an {@link APIRequestException} with 400 and its message.
 */
public abstract class BaseAPIController
{
  /**
   * Resolves the messages of validation and service errors.
   */
  @Autowired
  protected MessageSource m_messageSource;

  public void setMessageSource(MessageSource messageSource)
  {
    m_messageSource = messageSource;
  }

  @ExceptionHandler(APIRequestException.class)
  @ResponseStatus(HttpStatus.BAD_REQUEST)
  @ResponseBody
  public RequestErrorMessages handleAPIRequestException(APIRequestException exception)
  {
    RequestErrorMessages errors = new RequestErrorMessages();
    errors.addError(exception.getMessage() + " (" + exception.getParameter() + ")");
    return errors;
  }
}
