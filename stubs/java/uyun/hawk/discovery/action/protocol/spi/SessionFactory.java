/*
 * Stand-in for the discovery platform's API, which no registry serves: only what the tools call.
 */
package uyun.hawk.discovery.action.protocol.spi;

import uyun.hawk.discovery.action.protocol.api.ProtocolMetadata;

/**
 * What a protocol plug-in registers under META-INF/services for ServiceLoader.
 */
public interface SessionFactory {
	ProtocolMetadata getMetadata();
}
