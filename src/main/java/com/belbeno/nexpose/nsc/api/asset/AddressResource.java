/*
 * Carries one alternate address of an asset in both directions. The getters render the wrapped
 * Address (m_object), while the setters only store raw ip and mac strings, which validation()
 * checks and assemble() turns into a new Address. Setting a value never changes what the getters
 * return.
 */
package com.belbeno.nexpose.nsc.api.asset;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.annotation.JsonView;
import com.google.common.net.InetAddresses;
import com.belbeno.model.asset.types.Address;
import com.belbeno.model.asset.types.IPAddress;
import com.belbeno.model.asset.types.MACAddress;
import com.belbeno.nexpose.nsc.api.APIComposedResource;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.spring.hateoas.resource.IAssembler;
import com.belbeno.validation.IValidatable;
import com.belbeno.validation.Validation;

/**
 * The Alternate Address resource. This class is used as validation and
 * assembly.
 * 
 */
@JsonTypeName("Alternate Address")
public class AddressResource extends APIComposedResource<Address> implements IAssembler<Address>, IValidatable<AddressResource> {
	/**
	 * Raw request strings. Either may be null, and assemble passes a null straight through as a
	 * missing part of the Address.
	 */
	private String m_ip;
	private String m_mac;

	public AddressResource() {
		super();
	}

	public AddressResource(Address address) {
		super(address);
	}

	@JsonProperty("ip")
	@JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
	@Supported(from = APIVersion.V3)	
	public IPAddress getIP() {
		return m_object.getIP();
	}

	public AddressResource setIP(String ip) {
		m_ip = ip;
		return this;
	}

	@JsonProperty("mac")
	@JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
	@Supported(from = APIVersion.V3)	
	public MACAddress getMAC() {
		return m_object.getMAC();
	}

	public AddressResource setMAC(String mac) {
		m_mac = mac;
		return this;
	}

	@Override
	public Address assemble() {
		// The checks run before the raw strings reach the IPAddress and MACAddress constructors.
		validation().enforce();
		return new Address(m_ip == null ? null : new IPAddress(m_ip), m_mac == null ? null : new MACAddress(m_mac));
	}

	/**
	 * Both values are optional, but a value that is given must be well formed. The ip must be an
	 * address literal for Guava's InetAddresses.isInetAddress, so a host name fails with
	 * asset.ip.invalid. The mac must construct as a MACAddress. The oneOf rule rejects a resource
	 * with neither value with asset.alternateAddress.missing.
	 */
	public Validation<AddressResource> validation() {
		return
				new Validation<>(this)
						.property("ip").value(m_ip).optional()
							.verify(InetAddresses::isInetAddress).withMessage("asset.ip.invalid")
						.property("mac").value(m_mac).optional()
							.verify(MACAddress::new).withMessage("asset.mac.invalid")
						.oneOf(m_ip, m_mac).isDefined().withMessage("asset.alternateAddress.missing")
			;
	}

}
