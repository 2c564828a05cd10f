/*
 * Stand-in for the host's ErrorCode (the product's core server, not available here): only the
 * codes that this project's files use.
 */
package net.ixralia.core.api.fault;

public enum ErrorCode {
	BAD_REQUEST, PERMISSION_DENIED
}
