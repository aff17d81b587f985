package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.jess.credentials.ServiceCategory;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.TargetCredentialsResource;

/**
 * Lotus Notes Credentials Resource Implementation
 */
public class LotusNotesResource extends TargetCredentialsResource {
	private String m_notesIDPassword;

	/**
	 * @see TargetCredentialsResource#TargetCredentialsResource(String)
	 */
	public @JsonCreator LotusNotesResource(@JsonProperty("service") final String service) {
		super(service);
	}

	public @JsonProperty("notes_id_password") String getNotesIDPassword() {
		return m_notesIDPassword;
	}

	public @JsonProperty("notes_id_password") void setNotesIDPassword(final String notesIDPassword) {
		m_notesIDPassword = notesIDPassword;
	}

	@Override
	public String getService() {
		return ServiceCategory.NOTES.getTypeName();
	}
}
