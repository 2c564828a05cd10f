/*
 * Checked exception for credentials that cannot be resolved or stored.
 */
package net.ixralia.config.registry.secrets;

public class CredentialResolutionException extends Exception {

	private static final long serialVersionUID = 1L;

	public CredentialResolutionException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure attached as the cause.
	 */
	public CredentialResolutionException(String message, Throwable cause) {
		super(message, cause);
	}
}
