/*
 * Checked exception raised when a named credential has no value; the message quotes the name.
 */
package net.ixralia.config.registry.secrets;

public class CredentialNotSetException extends Exception {

	private static final long serialVersionUID = 1L;

	public CredentialNotSetException(String name) {
		super("Credential not set: '" + name + "' \u2014 assign a value before use");
	}
}
