package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;

import org.springframework.validation.Errors;

/**
 * The password policy of a silo: the length limits and the number of capitals, digits and
 * special characters that a password needs, and the days after which it expires (0 for never).
 */
public class PasswordPolicyResource
{
	private String m_policyName;
	private int    m_minLength;
	private int    m_maxLength;
	private int    m_capitals;
	private int    m_digits;
	private int    m_specialChars;
	private int    m_expirationDays;

	/**
	 * Reports each missing or negative value, and a minimum length above a set maximum.
	 *
	 * @param errors the errors of this resource.
	 */
	public void validate(Errors errors)
	{
		if (Strings.isNullOrEmpty(m_policyName))
			errors.rejectValue("policyName", "password-policy.name.empty", "The password policy needs a name.");
		rejectNegative(errors, "minLength", m_minLength);
		rejectNegative(errors, "maxLength", m_maxLength);
		rejectNegative(errors, "capitals", m_capitals);
		rejectNegative(errors, "digits", m_digits);
		rejectNegative(errors, "specialChars", m_specialChars);
		rejectNegative(errors, "expirationDays", m_expirationDays);
		if (m_maxLength > 0 && m_minLength > m_maxLength)
			errors.rejectValue("minLength", "password-policy.length.range",
				"The minimum length cannot exceed the maximum length.");
	}

	private static void rejectNegative(Errors errors, String field, int value)
	{
		if (value < 0)
			errors.rejectValue(field, "password-policy.value.negative", "The " + field + " value cannot be negative.");
	}

	@JsonProperty("policy_name")
	public String getPolicyName()
	{
		return m_policyName;
	}

	@JsonProperty("policy_name")
	public void setPolicyName(String policyName)
	{
		m_policyName = policyName;
	}

	@JsonProperty("min_length")
	public int getMinLength()
	{
		return m_minLength;
	}

	@JsonProperty("min_length")
	public void setMinLength(int minLength)
	{
		m_minLength = minLength;
	}

	@JsonProperty("max_length")
	public int getMaxLength()
	{
		return m_maxLength;
	}

	@JsonProperty("max_length")
	public void setMaxLength(int maxLength)
	{
		m_maxLength = maxLength;
	}

	public int getCapitals()
	{
		return m_capitals;
	}

	public void setCapitals(int capitals)
	{
		m_capitals = capitals;
	}

	public int getDigits()
	{
		return m_digits;
	}

	public void setDigits(int digits)
	{
		m_digits = digits;
	}

	@JsonProperty("special_chars")
	public int getSpecialChars()
	{
		return m_specialChars;
	}

	@JsonProperty("special_chars")
	public void setSpecialChars(int specialChars)
	{
		m_specialChars = specialChars;
	}

	@JsonProperty("expiration_days")
	public int getExpirationDays()
	{
		return m_expirationDays;
	}

	@JsonProperty("expiration_days")
	public void setExpirationDays(int expirationDays)
	{
		m_expirationDays = expirationDays;
	}
}
