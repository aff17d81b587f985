package com.belbeno.nexpose.nsc.api.legacy.v1_2;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.license.LicenseManager;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.license.NSCLicenseManager;
import com.belbeno.nexpose.nsc.web.config.LocalizationConfig;
import com.belbeno.spring.validation.ValidationErrorMessageBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Validator;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

/**
 * Requests of the XML API 1.2 posted to a console that holds no valid licence, with the request
 * schema that the console ships under its root directory.
 */
class Api12HandlerTest {

  private static final String SESSION = "0123456789ABCDEF0123456789abcdef01234567";

  private static Field ms_rootDir;

  @BeforeAll
  static void startUnlicensed(@TempDir Path licenseDir) throws Exception {
    // the console directory as bin/setup-console.sh lays it out from install/nsc; NSC.start sets it
    ms_rootDir = NSC.class.getDeclaredField("ms_rootDir");
    ms_rootDir.setAccessible(true);
    ms_rootDir.set(null, new File("install/nsc"));
    // the console's feature set, worked out from a licence directory that holds no licence
    FeatureSet.getFeatureSet(new NSCLicenseManager(new LicenseManager("SN-1", licenseDir.toFile())));
  }

  @AfterAll
  static void stop() throws Exception {
    ms_rootDir.set(null, null);
  }

  private static String post(String body) throws Exception {
    ByteArrayInputStream in = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
    ServletInputStream stream = new ServletInputStream() {
      public int read() { return in.read(); }
      public boolean isFinished() { return in.available() == 0; }
      public boolean isReady() { return true; }
      public void setReadListener(ReadListener listener) { }
    };
    HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(Api12HandlerTest.class.getClassLoader(),
        new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
          if (method.getName().equals("getInputStream"))
            return stream;
          throw new UnsupportedOperationException(method.getName());
        });
    StringWriter out = new StringWriter();
    PrintWriter writer = new PrintWriter(out);
    HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(Api12HandlerTest.class.getClassLoader(),
        new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) ->
            method.getName().equals("getWriter") ? writer : null);
    new Api12Handler(new ValidationErrorMessageBuilder(new LocalizationConfig().messageSource())).handle_xml(request, response);
    writer.flush();
    return out.toString();
  }

  @Test
  void refusesALoginWithoutLicence() throws Exception {
    String answer = post("<LoginRequest sync-id=\"9\" user-id=\"nxadmin\" password=\"secret\"/>");
    assertTrue(answer.contains("<Failure error-code=\"105\""), answer);
    assertTrue(answer.contains("the license has expired"), answer);
  }

  @Test
  void shippedSchemaTakesRequestsAndRefusesMalformedOnes() throws Exception {
    assertNotNull(Api12Handler.getSchema(), "resources/api/v12/xsd/AllSchemas.xsd did not load");
    Validator validator = Api12Handler.getSchema().newValidator();
    validator.validate(new StreamSource(new StringReader("<LoginRequest user-id=\"nxadmin\" password=\"secret\" silo-id=\"s1\"/>")));
    validator.validate(new StreamSource(new StringReader("<TicketListingRequest session-id=\"" + SESSION + "\" sync-id=\"2\">"
        + "<Filter type=\"state\" value=\"O\"/></TicketListingRequest>")));
    for (String bad : new String[] { "<LoginRequest user-id=\"nxadmin\"/>", "<SiloListingRequest/>",
        "<SiloListingRequest session-id=\"" + SESSION + "\"><Site/></SiloListingRequest>", "<NoSuchRequest session-id=\"" + SESSION + "\"/>",
        "<TicketListingRequest session-id=\"" + SESSION + "\"><Filter type=\"colour\" value=\"O\"/></TicketListingRequest>" }) {
      assertThrows(SAXException.class, () -> validator.validate(new StreamSource(new StringReader(bad))), bad);
    }
  }
}
