/*
 * Stand-in for the discovery platform's API, which no registry serves: only what the tools call.
 */
package uyun.hawk.discovery.action.protocol.api;

import java.util.Arrays;
import java.util.List;

/**
 * A protocol's code and its fields, in order.
 */
public class ProtocolMetadata {
	private final String code;
	private final List<ProtocolFieldMetadata> fields;

	public ProtocolMetadata(String code, ProtocolFieldMetadata... fields) {
		this.code = code;
		this.fields = Arrays.asList(fields);
	}

	public String getCode() {
		return code;
	}

	public List<ProtocolFieldMetadata> getFields() {
		return fields;
	}
}
