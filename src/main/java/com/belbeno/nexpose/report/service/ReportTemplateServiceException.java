/*
 * Carries a report template failure as a message key rather than readable text, so callers can
 * localize it later through a Spring MessageSource. Constructors store the key as the exception
 * message. They can also store a cause variable, used as the single message argument, and an
 * ErrorType naming the form field at fault. Jasper package error codes are turned into keys of
 * this class by translateExceptionCode, and those constructors always mark the error as a FILE
 * error. getErrorReason and getLocalizedMessage read the stored key back, so the message has to
 * stay a key for lookups to resolve.
 */
package com.belbeno.nexpose.report.service;

import com.belbeno.nex.nsc.report.jasper.template.JasperTemplatePackageException;

import java.util.Locale;

import org.springframework.context.MessageSource;

/**
 * Base exception for all report template service exceptions.
 */
public class ReportTemplateServiceException extends Exception
{
	/**
	 * Message keys, each passed as the exception message; every value must match a key in the
	 * message source given to getLocalizedMessage for localization to succeed.
	 */
	public static final String UNEXPECTED_ERROR = "unexpected.error",
	SESSION_NOT_BOUND_SILO = "report.template.session.not.bound.silo",
	INVALID_TEMPLATE_ID = "report.template.id.invalid",
	NAME_TOO_LONG = "report.template.name.length.exceeded",
	MISSING_NAME = "report.template.name.missing",
	MISSING_DESCRIPTION = "report.template.description.missing",
	MISSING_SECTIONS = "report.template.sections.missing",
	MISSING_ATTRIBUTES = "report.template.attributes.missing",
	OPERATION_NOT_LICENSED = "report.template.op.not.licensed",
	INSUFFICIENT_SECTION_PRIVILEGES = "report.template.sections.insufficient.privileges",
	INSUFFICIENT_GLOBAL_PRIVILEGES = "report.template.global.insufficient.privileges",
	INSUFFICIENT_TEMPLATE_PRIVILEGES = "report.template.insufficient.privileges",
	INVALID_TEMPLATE_CERT = "report.template.upload.file.invalid.cert",
	UNKNOWN_TEMPLATE_ERROR = "report.template.unkown.error",
	IN_USE = "report.template.delete.in.use",
	TEMPLATE_EXISTS = "report.template.exists",
	// Specific jasper template error
	UNSUPPORTED_VERSION = "report.unsupported.version",
	COMPILER_ERROR = "report.compiler.error",
	DATA_MODEL_VERSION_ABSENT = "report.data.model.version.absent",
	REPORT_ENGINE_VERSION_ABSENT = "report.engine.version.absent",
	MAIN_JASPERREPORT_UNSPECIFIED = "report.main.jasper.report.unspecified",
	MAIN_REPORT_EXTENSION_NOT_JRXML = "report.main.jasper.report.extension.not.jrxml",
	DEFAULT_RESOURCE_BUNDLE_FILE_ABSENT = "report.default.resource.bundle.file.absent",
	ERROR_SAVING_TEMPLATE = "report.error.saving.template",
	ERROR_PROCESSING_PACKAGE_JAR = "report.jarfile.error",
	ERROR_READING_MANIFEST = "report.manifest.file.error",
	MISSING_MAIN_REPORT_FILE = "report.missing.main.report.file",
	LANGUAGE_JAVA = "report.template.language.java";

	/**
	 * Used for when these exceptions wrap form validation errors that pertain to a field.
	 */
	public static enum ErrorType
	{
		/**
		 * Each constant carries the lower-case field name returned by getName; NONE_IDENTIFIED is
		 * used when no field applies.
		 */
		NONE_IDENTIFIED("none"),
		NAME("name"),
		DESCRIPTION("description"),
		FILE("file");

		private final String m_name;

		private ErrorType(final String name)
		{
			m_name = name;
		}

		public String getName()
		{
			return m_name;
		}
	}

	/**
	 * Optional value supplied as argument {0} when the message is localized; null means the key is
	 * looked up with no arguments.
	 */
	private String m_causeVariable;
	/**
	 * Starts at NONE_IDENTIFIED so exceptions built without an ErrorType still return a non-null
	 * type.
	 */
	private ErrorType m_errorType = ErrorType.NONE_IDENTIFIED;

	public ReportTemplateServiceException(String message)
	{
		// A null message falls back to UNEXPECTED_ERROR so getErrorReason always yields a key;
		// every message-taking constructor repeats this fallback.
		super(message != null ? message : UNEXPECTED_ERROR);
	}

	public ReportTemplateServiceException(final String message, final String causeVariable)
	{
		super(message != null ? message : UNEXPECTED_ERROR);
		m_causeVariable = causeVariable;
	}

	public ReportTemplateServiceException(final String message, final String causeVariable, final Throwable e)
	{
		super(message != null ? message : UNEXPECTED_ERROR, e);
		m_causeVariable = causeVariable;
	}

	public ReportTemplateServiceException(final String message, final ErrorType errorType)
	{
		super(message != null ? message : UNEXPECTED_ERROR);
		m_errorType= errorType;
	}

	public ReportTemplateServiceException(final String message, final ErrorType errorType, final Throwable e)
	{
		super(message != null ? message : UNEXPECTED_ERROR, e);
		m_errorType= errorType;
	}

	public ReportTemplateServiceException(final String message, final String causeVariable, final ErrorType errorType)
	{
		super(message != null ? message : UNEXPECTED_ERROR);
		m_errorType= errorType;
		m_causeVariable = causeVariable;
	}

	public ReportTemplateServiceException(final String message, final String causeVariable, final ErrorType errorType, final Throwable e)
	{
		super( message != null ? message : UNEXPECTED_ERROR, e);
		m_errorType = errorType;
		m_causeVariable= causeVariable;
	}

	public ReportTemplateServiceException(final Throwable e)
	{
		// Unlike the other constructors, no UNEXPECTED_ERROR fallback applies here: Throwable sets
		// the message from the cause's toString, or leaves it null when the cause is null.
		super(e);
	}

	public ReportTemplateServiceException(final String message, final Throwable e)
	{
		super(message != null ? message : UNEXPECTED_ERROR, e);
	}

	public ReportTemplateServiceException(final JasperTemplatePackageException.ExceptionCode errorCode)
	{
		// Delegates with the translated key, then replaces the default ErrorType with FILE; a null
		// errorCode fails in translateExceptionCode's switch with a NullPointerException.
		this(translateExceptionCode(errorCode));
		m_errorType = ErrorType.FILE;
	}

	public ReportTemplateServiceException(final JasperTemplatePackageException.ExceptionCode errorCode, final Throwable e)
	{
		this(translateExceptionCode(errorCode), e);
		m_errorType = ErrorType.FILE;
	}

	/**
	 * Returns the type of form validation error this exception is wrapping.
	 * Defaults to ErrorType.NONE_IDENTIFIED.
	 * @return ErrorType
	 */
	public ErrorType getErrorType()
	{
		return m_errorType;
	}

	/**
	 * Gets the path friendly identifier of the error for use in
	 * constructing I18n error message source path.
	 * @return the exception message
	 */
	public String getErrorReason()
	{
		// The message is the key itself, since every constructor stores a key rather than text.
		return getMessage();
	}

	public String getCauseVariable()
	{
		return m_causeVariable;
	}

	/**
	 * Fetches the localized message for the inner exception message from the given source.
	 * @param source The source from which to pickup the messages.
	 * @param locale The {@link Locale} instance.
	 * @return The localized message.
	 */
	@Deprecated
    public String getLocalizedMessage(final MessageSource source, final Locale locale)
    {
		// A null prefix makes the other overload fall back to getErrorReason.
		return getLocalizedMessage(source, null, locale);
    }

    /**
     * Fetches the localized message for the given message key, or for the inner exception
     * message if the key is null.
     * @param source The resource bundle from which to pickup the messages.
     * @param messagePrefix The message key to use instead of the inner exception message.
     * @param locale The {@link Locale} instance.
     * @return The localized message.
     */
	@Deprecated
	public String getLocalizedMessage(final MessageSource source, final String messagePrefix, final Locale locale)
	{
		// A non-null messagePrefix is used as the whole key, replacing the stored one rather than
		// being prepended to it.
		String message = messagePrefix;
		if (message == null)
		{
			message = getErrorReason();
		}

		String localizedMessage;
		// With a cause variable, for example key report.template.delete.in.use and variable
		// Weekly, the value fills placeholder {0} of the resolved text.
		if (m_causeVariable == null)
		{
			// Spring's three-argument getMessage has no default text, so a key missing from the
			// source raises NoSuchMessageException instead of returning null.
			localizedMessage = source.getMessage(message, null, locale);
		}
		else
		{
			//we have a variable representing one or more items generating the error
			localizedMessage = source.getMessage(message, new String[]{m_causeVariable}, locale);
		}

		return localizedMessage;
	}

	/**
	 * Provide a mapping between the {@link JasperTemplatePackageException} error codes and the ones from this class.
	 * @param errorCode the jasper template package error code
	 * @return the message key of this class
	 */
    private static String translateExceptionCode(final JasperTemplatePackageException.ExceptionCode errorCode)
    {
        // Starts from UNKNOWN_TEMPLATE_ERROR, so any code without a case below still maps to a
        // valid key.
        String jasperErrorCode = UNKNOWN_TEMPLATE_ERROR;

        switch (errorCode)
        {
        case COMPILER_ERROR:
            jasperErrorCode = COMPILER_ERROR;
            break;
        case DATA_MODEL_VERSION_ABSENT:
            jasperErrorCode = DATA_MODEL_VERSION_ABSENT;
            break;
        case DEFAULT_RESOURCE_BUNDLE_FILE_ABSENT:
            jasperErrorCode = DEFAULT_RESOURCE_BUNDLE_FILE_ABSENT;
            break;
        case ERROR_PROCESSING_PACKAGE_JAR:
        	jasperErrorCode = ERROR_PROCESSING_PACKAGE_JAR;
        	break;
        case ERROR_READING_MANIFEST:
        	jasperErrorCode = ERROR_READING_MANIFEST;
        	break;
        case ERROR_SAVING_TEMPLATE:
        	jasperErrorCode = ERROR_SAVING_TEMPLATE;
        	break;
        case LANGUAGE_JAVA:
        	jasperErrorCode = LANGUAGE_JAVA;
        	break;
        case MAIN_REPORT_EXTENSION_NOT_JRXML:
        	jasperErrorCode = MAIN_REPORT_EXTENSION_NOT_JRXML;
        	break;
        // The only case whose key constant has a different name: MAIN_REPORT_UNSPECIFIED maps to
        // MAIN_JASPERREPORT_UNSPECIFIED.
        case MAIN_REPORT_UNSPECIFIED:
        	jasperErrorCode = MAIN_JASPERREPORT_UNSPECIFIED;
        	break;
        case REPORT_ENGINE_VERSION_ABSENT:
        	jasperErrorCode = REPORT_ENGINE_VERSION_ABSENT;
        	break;
        case UNSUPPORTED_VERSION:
            jasperErrorCode = UNSUPPORTED_VERSION;
            break;
        case UNKNOWN_ERROR:
        	jasperErrorCode = UNKNOWN_TEMPLATE_ERROR;
        	break;
        case MISSING_MAIN_REPORT_FILE:
        	jasperErrorCode = MISSING_MAIN_REPORT_FILE;
        	break;
        // Removal failures have no dedicated key and share UNKNOWN_TEMPLATE_ERROR with
        // UNKNOWN_ERROR.
        case ERROR_REMOVING_TEMPLATE_RESOURCES:
        	jasperErrorCode = UNKNOWN_TEMPLATE_ERROR;
        	break;
        }
        return jasperErrorCode;
    }
}
