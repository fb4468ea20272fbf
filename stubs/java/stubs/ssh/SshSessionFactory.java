/*
 * Stand-in for the platform's protocol plug-ins, which are not rebuilt here: it only declares the
 * metadata of one protocol, ssh, so that the tools have a protocol to describe.
 */
package stubs.ssh;

import uyun.hawk.discovery.action.protocol.api.ProtocolFieldMetadata;
import uyun.hawk.discovery.action.protocol.api.ProtocolFieldMetadataEnum;
import uyun.hawk.discovery.action.protocol.api.ProtocolMetadata;
import uyun.hawk.discovery.action.protocol.spi.SessionFactory;

public class SshSessionFactory implements SessionFactory {

	@Override
	public ProtocolMetadata getMetadata() {
		return new ProtocolMetadata("ssh",
				new ProtocolFieldMetadata("port", "Port", "int", 22, false),
				new ProtocolFieldMetadata("username", "User name", "string", null, false),
				new ProtocolFieldMetadataEnum("authType", "Authentication", "password", false, "password", "publickey"));
	}
}
