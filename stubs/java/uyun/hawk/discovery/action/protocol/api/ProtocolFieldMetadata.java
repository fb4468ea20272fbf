/*
 * Stand-in for the discovery platform's API, which no registry serves: only what the tools call.
 */
package uyun.hawk.discovery.action.protocol.api;

/**
 * One field of a protocol, such as a host name or a port.
 */
public class ProtocolFieldMetadata {
	private final String code;
	private final String label;
	private final String type;
	private final Object defaultValue;
	private final boolean nullable;

	public ProtocolFieldMetadata(String code, String label, String type, Object defaultValue, boolean nullable) {
		this.code = code;
		this.label = label;
		this.type = type;
		this.defaultValue = defaultValue;
		this.nullable = nullable;
	}

	public String getCode() {
		return code;
	}

	public String getLabel() {
		return label;
	}

	public String getType() {
		return type;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public boolean isNullable() {
		return nullable;
	}
}
