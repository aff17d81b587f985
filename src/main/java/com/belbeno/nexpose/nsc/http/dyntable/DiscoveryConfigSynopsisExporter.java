/*
 * Writes one DiscoveryConfig XML element whose attributes describe a discovery connection: its id,
 * name, address, port, protocol, user name and type, followed by attributes that appear only for
 * certain discovery types. Each attribute fragment begins with the quote that closes the previous
 * value, so the writes must stay in this order and the final write closes both the last value and
 * the start tag. The label given to the address depends on the type, and the Exchange, AWS and
 * engine attributes are each guarded by their own type check.
 */
package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.nex.nsc.site.discovery.DiscoveryType;
import com.belbeno.nexpose.config.ConfigID;
import com.belbeno.nexpose.config.discovery.DiscoveryConfig;

import java.io.IOException;

public class DiscoveryConfigSynopsisExporter {

    public void export(DiscoveryConfig config, BufferedFormattedWriter writer) throws IOException {

        // Rejecting a null config before any write means no partial element reaches the writer.
        if (config == null) {
            throw new IllegalArgumentException("No discovery config present.");
        }

        ConfigID id = config.getConfigID();
        writer.write("<DiscoveryConfig id=\"");
        // A config without an id yet is written with id -1.
        writer.write(((id == null) ? "-1" : Long.toString((Long)id.getID())));
        writer.write("\" name =\"");
        writer.writeEscaped(config.getName());
        // The same address value is labelled region for AWS, folder for DHCP_SERVICE and fqdn for
        // every other type.
        switch (config.getType()) {
            case AWS:
                writer.write("\" region =\"");
                break;
            case DHCP_SERVICE:
                writer.write("\" folder =\"");
                break;
            default:
                writer.write("\" fqdn =\"");
                break;
        }
        writer.writeEscaped(config.getAddress());
        writer.write("\" port =\"");
        writer.writeEscaped((Integer.toString(config.getPort())));
        writer.write("\" protocol =\"");
        writer.writeEscaped((config.getProtocol().name()));
        writer.write("\" username =\"");
        writer.writeEscaped(config.getUserName());

        // Exchange specific params for Discovery
        writer.write("\" type=\"");
        writer.writeEscaped(config.getType().name());
        // Exchange host and user attributes are written only for the two ActiveSync discovery
        // types.
        if (config.getType() == DiscoveryType.ACTIVESYNC_POWERSHELL
                || config.getType() == DiscoveryType.ACTIVESYNC_OFFICE365) {
            writer.write("\" exchangeHostname=\"");
            writer.writeEscaped(config.getExchangeHostname());
            writer.write("\" exchangeUsername=\"");
            writer.writeEscaped(config.getExchangeUserName());
        }

        writer.write("\" usePrivateIPAddress=\"");
        writer.write((config.isUsePrivateIPAddress() ? "1" : "0"));
        
        // AWS specific params for Discovery
        if (config.getType() == DiscoveryType.AWS) {
            writer.write("\" awsArn=\"");
            // A null ARN or session name is written as an empty attribute rather than being passed
            // to the writer.
            writer.writeEscaped((config.getAwsArn() != null) ? config.getAwsArn() : "");
            writer.write("\" awsSessionName=\"");
            writer.writeEscaped((config.getAwsSessionName() != null) ? config.getAwsSessionName() : "" );
        }

        // DHCP service params
        writer.write("\" usePrivateIPAddressForEngine=\"");
        writer.write((config.isUsePrivateIPAddressForEngine() ? "1" : "0"));
        // Engine, event source and collection method attributes need both a DHCP_SERVICE type and
        // a set engine ID; otherwise they are omitted entirely.
        if (config.getType() == DiscoveryType.DHCP_SERVICE && config.getEngineID() != null) {
            writer.write("\" engineID=\"");
            writer.writeEscaped(Integer.toString((Integer)config.getEngineID().getID()));
            writer.write("\" eventsource= \"");
            writer.writeEscaped(config.getDiscoverySource().name());
            writer.write("\" collectionmethod= \"");
            writer.writeEscaped(config.getDiscoveryCollectionMethod().name());
        }
        // Closes the quote of whichever attribute was written last, then the start tag.
        writer.write("\">\n");
        writer.writeln(" </DiscoveryConfig>");
        writer.flush();
    }
}
