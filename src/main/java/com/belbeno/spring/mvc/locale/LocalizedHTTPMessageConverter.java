package com.belbeno.spring.mvc.locale;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.converter.AbstractHttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;

/**
 * Writes a localized message as its text in the locale of the request.
 */
public class LocalizedHTTPMessageConverter extends AbstractHttpMessageConverter<LocalizedMessage> {

    private final Charset m_charset;
    private final MessageSource m_messageSource;

    public LocalizedHTTPMessageConverter(Charset charset, MessageSource messageSource) {
        m_charset = charset;
        m_messageSource = messageSource;
    }

    @Override
    protected boolean supports(Class<?> type) {
        return LocalizedMessage.class.isAssignableFrom(type);
    }

    @Override
    protected boolean canRead(org.springframework.http.MediaType mediaType) {
        return false;
    }

    @Override
    protected LocalizedMessage readInternal(Class<? extends LocalizedMessage> type, HttpInputMessage inputMessage) {
        throw new HttpMessageNotReadableException("Localized messages cannot be read.");
    }

    @Override
    protected void writeInternal(LocalizedMessage message, HttpOutputMessage outputMessage) throws IOException {
        Writer writer = new OutputStreamWriter(outputMessage.getBody(), m_charset);
        writer.write(m_messageSource.getMessage(message, LocaleContextHolder.getLocale()));
        writer.flush();
    }
}
