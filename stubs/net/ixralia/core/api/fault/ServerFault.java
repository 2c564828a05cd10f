/*
 * Stand-in for the host's ServerFault (the product's core server, not available here): an
 * unchecked fault carrying a message and an ErrorCode.
 */
package net.ixralia.core.api.fault;

public class ServerFault extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final ErrorCode code;

	public ServerFault(String message, ErrorCode code) {
		super(message);
		this.code = code;
	}

	public ErrorCode getCode() {
		return code;
	}
}
