/*
 * Presents an AppUser as a read-only REST resource: each getter maps one JSON property to a value
 * from the wrapped user or from the silo access configuration. Related collections are returned as
 * links to other controllers' handlers rather than embedded data. There are no setters, so nothing
 * here writes back to the user. Only id and login appear in the summary view; every other property
 * appears only in the details view.
 */
package com.belbeno.nexpose.nsc.api.user;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.system.silo.SiloAccessConfig;
import com.belbeno.nex.system.user.AppUser;
import com.belbeno.nexpose.nsc.api.APIIdentifiableResource;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;
import com.belbeno.spring.rest.json.ReadOnly;

import org.springframework.hateoas.Link;

public class UserResource extends APIIdentifiableResource<AppUser, UserID> {
	/**
	 * May be null; the allSites and allAssetGroups flags then report false.
	 */
	private SiloAccessConfig m_siloAccessConfig;

	public UserResource(AppUser object, SiloAccessConfig siloAccessConfig, ISelfLinkBuilder<AppUser> selfLinkBuilder,
			URLVersionLinkBuilderFactory<APIVersion> linkBuilderFactory) {
		super(object, selfLinkBuilder, linkBuilderFactory);
		m_siloAccessConfig = siloAccessConfig;
	}

	@Override
	@JsonProperty("id")
	@JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
	@ReadOnly
	@Supported(from = APIVersion.V3)
	public UserID getID() {
		// Overridden to attach the JSON annotations; the value itself comes from the superclass.
		return super.getID();
	}

	@JsonProperty("login")
	@JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
	@Supported(from = APIVersion.V3)
	public String getLoginName() {
		return this.m_object.getLoginName();
	}

	@JsonProperty("name")
	@JsonView({ APIViews.DetailsView.class, APIViews.DetailsView.class })
	@Supported(from = APIVersion.V3)
	public String getName() {
		return this.m_object.getFullName();
	}

	@JsonProperty("email")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.V3)
	public String getEmail() {
		return this.m_object.getEmail();
	}

	@JsonProperty("enabled")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.V3)
	public Boolean isEnabled() {
		// The user stores a disabled flag, so enabled is its negation.
		return !this.m_object.isDisabled();
	}

	@JsonProperty("locked")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.V3)
	public Boolean isLocked() {
		return this.m_object.isLockedOut();
	}

	@JsonProperty("superUser")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.V3)
	public Boolean isSuperUser() {
		return this.m_object.isSuperUser();
	}

	@JsonProperty("locale")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.V3)
	public LocalePreferencesResource getLocaleDefault() {
		// Groups the help and report locales into one nested locale object.
		return new LocalePreferencesResource(this.m_object.getHelpLocale(), this.m_object.getReportLocale());
	}

	@JsonProperty("roleName")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.V3)
	public String getRoleName() {
		// A user without a role yields a null roleName rather than failing.
		if (this.m_object.getRole() != null) {
			return this.m_object.getRole().getRoleName().getID();
		}

		return null;
	}

	@JsonProperty("allSites")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.V3)
	public boolean isAllSites() {
		if (m_siloAccessConfig != null) {
			return m_siloAccessConfig.isAllSites();
		}

		return false;
	}

	@JsonProperty("allAssetGroups")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.V3)
	public boolean isAllAssetGroups() {
		if (m_siloAccessConfig != null) {
			return m_siloAccessConfig.isAllGroups();
		}

		return false;
	}

	@JsonProperty("authenticationSource")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.V3)
	public Link getAuthenticationSources() {
		// Links to the user's authentication source by its auth ID, with the relation
		// Authentication Sources.
		return linkThat(invokes(AuthenticationResourceController.class).getAuthenticationSource(this.m_object.getAuthID())).withRel("Authentication Sources");
	}

	@JsonProperty("assetGroups")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.V3)
	public Link getAssetGroups() {
		// Asset groups, sites and privileges are linked per user ID through
		// UserResourceController, so clients fetch them with separate requests.
		return linkThat(invokes(UserResourceController.class).getUserAssetGroups(this.m_object.getID())).withRel("User Asset Groups");
	}

	@JsonProperty("sites")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.V3)
	public Link getSites() {
		return linkThat(invokes(UserResourceController.class).getUserSites(this.m_object.getID())).withRel("User Sites");
	}

	@JsonProperty("role")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.V3)
	public Link getRole() {
		// As with roleName, the role link is null when the user has no role.
		return this.m_object.getRole() != null
				? linkThat(invokes(RoleResourceController.class).getRole(this.m_object.getRole().getID())).withRel("Role")
				: null;
	}

	@JsonProperty("privileges")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.V3)
	public Link getPrivileges() {
		return linkThat(invokes(UserResourceController.class).getUserPrivileges(this.m_object.getID())).withRel("Privileges");
	}
}
