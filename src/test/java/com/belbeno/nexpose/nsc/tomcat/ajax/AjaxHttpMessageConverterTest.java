package com.belbeno.nexpose.nsc.tomcat.ajax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;

/**
 * The XML answer to the console pages' AJAX requests: the content as it is on success, the error
 * escaped on failure, and a length that counts the encoded bytes.
 */
class AjaxHttpMessageConverterTest
{
    private static String write(AjaxObject response, HttpHeaders headers) throws Exception
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        new AjaxHttpMessageConverter().write(response, new MediaType("text", "xml", StandardCharsets.UTF_8), new HttpOutputMessage()
        {
            @Override
            public OutputStream getBody()
            {
                return body;
            }

            @Override
            public HttpHeaders getHeaders()
            {
                return headers;
            }
        });
        return body.toString("UTF-8");
    }

    @Test
    void writesSuccessContentAndEscapedErrors() throws Exception
    {
        HttpHeaders headers = new HttpHeaders();
        String ok = write(new AjaxObject("<Site id=\"1\">Zürich</Site>"), headers);
        assertEquals("<ajaxResponse success=\"1\"><Site id=\"1\">Zürich</Site></ajaxResponse>\n", ok);
        assertEquals(ok.getBytes(StandardCharsets.UTF_8).length, headers.getContentLength());

        AjaxObject failure = new AjaxObject();
        failure.setResponseType("SaveResponse");
        failure.setContent("Name <b> & \"x\" taken");
        String error = write(failure, new HttpHeaders());
        assertTrue(error.startsWith("<SaveResponse success=\"0\">\n <Errors>\n  <Error>Name &lt;b&gt; &amp; "), error);
        assertTrue(error.endsWith("</Error>\n </Errors>\n</SaveResponse>\n"));
    }
}
