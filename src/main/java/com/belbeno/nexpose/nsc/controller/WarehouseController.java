package com.belbeno.nexpose.nsc.controller;

import com.belbeno.auth.EncryptedCredentials;
import com.belbeno.auth.UserCredentials;
import com.belbeno.contracts.Contracts;
import com.belbeno.crypt.SecretEncryptor;
import com.belbeno.db.postgres.PostgresSQLState;
import com.belbeno.db.postgres.PostgresTranslatedException;
import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.lang.Exceptions;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.nsc.warehouse.WarehouseCredentialTestResult;
import com.belbeno.nex.nsc.warehouse.WarehouseDatabaseType;
import com.belbeno.nex.nsc.warehouse.WarehouseService;
import com.belbeno.nex.nsc.warehouse.xml.WarehouseConfigXMLDeserializer;
import com.belbeno.nex.nsc.warehouse.xml.WarehouseConfigXMLSerializer;
import com.belbeno.nexpose.credentials.ScanCredentialsException;
import com.belbeno.nexpose.credentials.service.ScanCredentialServiceException;
import com.belbeno.xml.XmlTreeWalker;

import java.io.IOException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.postgresql.util.PSQLException;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller for saving, retrieving and testing the warehouse configuration.
 */
@PrivateAPI
public class WarehouseController extends BaseController {

	/**
	 * Each dependency is injected through a fluent setter that returns this, so configuration
	 * calls can be chained.
	 */
	private WarehouseService m_warehouseService;
	private WarehouseConfigXMLSerializer m_serializer;
	private WarehouseConfigXMLDeserializer m_deserializer;
	private SecretEncryptor m_secretEncryptor;

	/**
	 * @param warehouseService The warehouse service
	 * @return The controller
	 */
	public WarehouseController setWarehouseService(WarehouseService warehouseService) {
		m_warehouseService = Contracts.nonNullValue(warehouseService, "warehouse service");
		return this;
	}

	/**
	 * @param serializer The serializer
	 * @return The controller
	 */
	public WarehouseController setSerializer(WarehouseConfigXMLSerializer serializer) {
		m_serializer = Contracts.nonNullValue(serializer, "serializer");
		return this;
	}

	/**
	 * @param deserializer The de-serializer
	 * @return The controller
	 */
	public WarehouseController setDeserializer(WarehouseConfigXMLDeserializer deserializer) {
		m_deserializer = Contracts.nonNullValue(deserializer, "deserializer");
		return this;
	}

	/**
	 * Set secret encryptor.
	 * @param secretEncryptor secret encryptor.
	 * @return The controller
	 */
	public WarehouseController setSecretEncryptor(SecretEncryptor secretEncryptor) {
		m_secretEncryptor = Contracts.nonNullValue(secretEncryptor, "secret encryptor");
		return this;
	}

	/**
	 * Save (takes the xml representation of the configuration and stores it)
	 * @param request The request
	 * @return An xml response whether the operation was successful; any failure is returned as an xml error
	 */
	@RequestMapping(value = "/admin/config/data-warehouse", method = RequestMethod.POST, produces = "text/xml")
	@ResponseBody
	public String saveWarehouseConfig(HttpServletRequest request) throws IOException {
		try {
			// parse must run before getWarehouseConfig, which returns the configuration read by
			// this parse.
			m_deserializer.parse(request.getReader());
			m_warehouseService.saveConfig(m_deserializer.getWarehouseConfig());
			return "<SaveConfig success=\"1\"/>";
		} catch (Throwable e) {
			return getXMLError(e);
		}
	}

	/**
	 * Get (gets the configuration and converts it to an xml form)
	 * @param request The request
	 * @param response Writes to the output stream the configuration
	 */
	@RequestMapping(value = "/admin/config/data-warehouse", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = "text/xml")
	public void getWarehouseConfig(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// HEAD is mapped too; the configuration is serialized straight into the response writer.
		m_serializer.export(m_warehouseService.getConfig(), response.getWriter());
	}

	/**
	 * Request to test warehouse account credentials.
	 * @param response response writer to use.
	 * @param locale user specified locale.
	 * @param typeName The name of the type.
	 * @param server The server identifier.
	 * @param port The port the server is listening on.
	 * @param database The database that we're trying to talk to.
	 * @param encrypt If we want to use ssl.
	 * @param validate Assert that the cert is from a valid CA.
	 * @param user The user to connect as.
	 * @param password The password.
	 * @throws IOException If the result cannot be written to the response
	 */
	@RequestMapping(value = "/admin/config/data-warehouse/test", method = RequestMethod.POST)
	public void testSharedCredentials(HttpServletResponse response, Locale locale,
			@RequestParam("type") String typeName,
			@RequestParam("server") String server,
            @RequestParam("port") int port,
            @RequestParam("database") String database,
            @RequestParam("user") String user,
            @RequestParam("password") String password,
            @RequestParam("encrypt") boolean encrypt,
            @RequestParam("validate") boolean validate) throws IOException, ScanCredentialsException, ScanCredentialServiceException, GeneralSecurityException {
		WarehouseDatabaseType type = WarehouseDatabaseType.getType(typeName);

		// The plain user and password are wrapped with the secret encryptor before being handed to
		// the service for the test.
		WarehouseCredentialTestResult result = m_warehouseService.testCredentials(type, server, port, database, encrypt, validate, new EncryptedCredentials(new UserCredentials(user, password, null), m_secretEncryptor));
		response.setContentType("text/xml");
		// The writer is closed at the end of the block, after the closing element has been
		// written.
		try (BufferedFormattedWriter writer = new BufferedFormattedWriter(response.getWriter())) {
			// The success attribute is "1" or "0"; an Error element follows only on failure.
			writer.write("<TestWarehouseCredentialsResult success=\""+(result.successful()?"1":"0")+"\">\n");
			if (!result.successful()) {
			    // Both parts stay empty when the cause is not one of the handled types, so the
			    // generic failure message is still written, just without a hint or driver text.
			    String errorString = "";
			    String originalMessage = "";
			    
			    // Any exception while building the hint is logged and swallowed, so the result
			    // element is always completed.
			    try {
			        // The cause of the failure, not the wrapper, decides which localized hint is
			        // chosen.
			        Throwable cause = Exceptions.getCause(result.getException());
			        
			        if (cause instanceof UnknownHostException) {
			            errorString = m_messageSource.getMessage("warehouse.credentials.test.unknownHost", new Object[] { server }, locale);
			        } else if (cause instanceof GeneralSecurityException) {
			            errorString = m_messageSource.getMessage("warehouse.credentials.test.invalidCertificate", new Object[] { server }, locale);
			        } else if (cause instanceof PSQLException) {
			            PostgresTranslatedException pte = new PostgresTranslatedException((PSQLException)cause);
			            PostgresSQLState psqle = pte.getErrorState();
			            
			            switch (psqle) {
                        case INVALID_AUTHORIZATION_SPECIFICATION:
                            // When encryption was not requested and the server message mentions
                            // "SSL off", the server wants SSL, so the user is told to enable it
                            // rather than that the user is unknown.
                            if (!encrypt && pte.getMessage().contains("SSL off")) {
                                errorString = m_messageSource.getMessage("warehouse.credentials.test.sslEnable", new Object[] { user }, locale);
                            } else {
                                errorString = m_messageSource.getMessage("warehouse.credentials.test.unknownUser", new Object[] { user }, locale);
                            }
                            break;
                        case INVALID_CATALOG_NAME:
                            errorString = m_messageSource.getMessage("warehouse.credentials.test.unknownDatabase", new Object[] { database }, locale);
                            break;
                        case INVALID_PASSWORD:
                            errorString = m_messageSource.getMessage("warehouse.credentials.test.invalidPassword", new Object[] { user }, locale);
                            break;
                        // Other PostgreSQL states give no hint; the driver message is still
                        // reported below.
                        default:
                            break;
                        }
			            
			            // Only PostgreSQL failures contribute the driver message; other causes
			            // leave it empty.
			            originalMessage = cause.getMessage();
			        }
			    } catch (Exception e) {
			        LoggerConstants.DEFAULT_LOGGER.warn("Unable handle warehouse credential test failure.", e);
			    }
			    
			    String errorMessage = m_messageSource.getMessage("warehouse.credentials.test.failed", new Object[] { errorString, originalMessage }, locale);

			    writer.write("  <Error>");
			    // The message can contain server-supplied text, so it is written as XML entities
			    // to keep the document well formed.
			    XmlTreeWalker.convertToXmlEntities(errorMessage, writer);
			    writer.write("</Error>\n");
			}
			writer.write("</TestWarehouseCredentialsResult>");
		}
	}



}
