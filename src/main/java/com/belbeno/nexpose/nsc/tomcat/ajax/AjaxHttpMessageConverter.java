/*
 * Serializes an AjaxObject into a small XML document for Spring's HTTP message handling, and
 * supports writing only. writeAjaxResponse builds the markup and is shared by two callers:
 * writeInternal streams it to the response body, and getContentLength renders it in memory just to
 * count encoded bytes. The root element is named after the object's response type and has a
 * success attribute of 1 or 0.
 */
package com.belbeno.nexpose.nsc.tomcat.ajax;

import com.belbeno.log.LoggerConstants;
import com.belbeno.xml.XmlTreeWalker;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.List;

import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractHttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;

/**
 * HTTP message converter for AjaxObject classes.
 */
@Deprecated
public class AjaxHttpMessageConverter extends AbstractHttpMessageConverter<AjaxObject> {
    public static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

    /**
     * Advertises text/xml with UTF-8 as the single supported media type until
     * setSupportedMediaTypes replaces the list.
     */
    public AjaxHttpMessageConverter() {
        super(new MediaType("text", "xml", DEFAULT_CHARSET));
    }

    /**
     * On success the content is written verbatim, so it must already be valid XML. On failure it
     * is logged, then entity-escaped inside Errors/Error. A null message leaves the root element
     * with no children in either case.
     */
    public void writeAjaxResponse(AjaxObject response, Writer writer) throws IOException {
        final String xmlType = response.getResponseType();
        final String content = response.getMessage();

        writer.write("<");
        writer.write(xmlType);
        writer.write(" success=\"");

        if (response.getSuccess()) {
            writer.write("1\">");

            if (content != null) {
                writer.append(content);
            }
        } else {
            LoggerConstants.DEFAULT_LOGGER.info("AJAX Error: " + content);

            writer.append("0\">\n");

            if (content != null) {
                writer.write(" <Errors>\n");
                writer.write("  <Error>");
                XmlTreeWalker.convertToXmlEntities(content, writer);
                writer.write("</Error>\n");
                writer.write(" </Errors>\n");
            }
        }

        writer.write("</");
        writer.write(xmlType);
        writer.write(">\n");
    }

    @Override
    public void setSupportedMediaTypes(List<MediaType> supportedMediaTypes) {
        super.setSupportedMediaTypes(supportedMediaTypes);
    }

    // --------------------------------------------------------------------------------------------
    // AbstractHttpMessageConverter Methods
    // --------------------------------------------------------------------------------------------

    @Override
    @SuppressWarnings("unchecked")
    protected AjaxObject readInternal(Class<? extends AjaxObject> clazz, HttpInputMessage inputMessage) throws IOException, HttpMessageNotReadableException {
        throw new UnsupportedOperationException();
    }

    @Override
    protected boolean supports(Class<?> clazz) {
        return AjaxObject.class.isAssignableFrom(clazz);
    }

    @Override
    protected void writeInternal(AjaxObject response, HttpOutputMessage outputMessage) throws IOException, HttpMessageNotWritableException {
        // The charset comes from the response's Content-Type and falls back to UTF-8 when that
        // type names none.
        Charset charSet = outputMessage.getHeaders().getContentType().getCharSet();
        if (charSet == null) {
            charSet = DEFAULT_CHARSET;
        }

        Writer writer = new OutputStreamWriter(outputMessage.getBody(), charSet);
        writeAjaxResponse(response, writer);
        // Flushed rather than closed: the OutputStreamWriter buffers encoded bytes, and closing it
        // would also close the body stream.
        writer.flush();
    }

    @Override
    protected Long getContentLength(AjaxObject response, MediaType mediaType) {
        // Returns null, meaning the length is unknown, when there is no media type or charset.
        // Otherwise it renders the whole response once to measure it. For example, a successful
        // "ok" of type ajaxResponse gives 44 characters, which encode to 44 UTF-8 bytes.
        if (mediaType == null) {
            return null;
        }

        Charset charset = mediaType.getCharSet();
        if (charset == null) {
            return null;
        }

        try {
            StringWriter writer = new StringWriter();
            writeAjaxResponse(response, writer);

            byte[] bytes = writer.toString().getBytes(charset);

            return (long) bytes.length;
        } catch (IOException e) {
            // writeAjaxResponse declares IOException, which this override cannot throw, so it is
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
