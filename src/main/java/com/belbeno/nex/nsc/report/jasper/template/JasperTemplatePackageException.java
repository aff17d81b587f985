package com.belbeno.nex.nsc.report.jasper.template;

/**
 * Thrown when a Jasper report template package is not valid, with the code of what is wrong with it.
 */
public class JasperTemplatePackageException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * What is wrong with a template package.
	 */
	public enum ExceptionCode
	{
		UNDEFINED,
		UNKNOWN_ERROR,
		COMPILER_ERROR,
		DATA_MODEL_VERSION_ABSENT,
		DEFAULT_RESOURCE_BUNDLE_FILE_ABSENT,
		ERROR_PROCESSING_PACKAGE_JAR,
		ERROR_READING_MANIFEST,
		ERROR_SAVING_TEMPLATE,
		LANGUAGE_JAVA,
		MAIN_REPORT_EXTENSION_NOT_JRXML,
		MAIN_REPORT_UNSPECIFIED,
		REPORT_ENGINE_VERSION_ABSENT,
		UNSUPPORTED_VERSION,
		MISSING_MAIN_REPORT_FILE,
		ERROR_REMOVING_TEMPLATE_RESOURCES
	}

	private final ExceptionCode m_exceptionCode;

	public JasperTemplatePackageException(ExceptionCode exceptionCode, String message)
	{
		super(message);
		m_exceptionCode = exceptionCode;
	}

	public JasperTemplatePackageException(ExceptionCode exceptionCode, String message, Throwable cause)
	{
		super(message, cause);
		m_exceptionCode = exceptionCode;
	}

	public ExceptionCode getExceptionCode()
	{
		return m_exceptionCode;
	}
}
