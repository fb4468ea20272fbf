/*
 * Stand-in for the discovery platform's API, which no registry serves: only what the tools call.
 */
package uyun.hawk.discovery.action.protocol.api;

/**
 * A field of type "enum" that takes one of a fixed set of values.
 */
public class ProtocolFieldMetadataEnum extends ProtocolFieldMetadata {
	private final String[] values;

	public ProtocolFieldMetadataEnum(String code, String label, Object defaultValue, boolean nullable, String... values) {
		super(code, label, "enum", defaultValue, nullable);
		this.values = values;
	}

	public String[] getValues() {
		return values;
	}
}
