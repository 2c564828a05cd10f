package net.ixralia.config.registry.secrets;

/**
 * Unset keys and failed lookups throw different checked exceptions, letting callers treat each
 * separately.
 */
public interface ISecretsManager {

	/**
	 * Resolves the underlying string mapped to this key
	 *
	 * @return the data mapped to this key
	 * @throws CredentialNotSetException        if no value is set for this key
	 * @throws CredentialResolutionException    if the key could not be resolved
	 */
	String resolve(String key) throws CredentialNotSetException, CredentialResolutionException;

	/**
	 * Stores a string
	 *
	 * @return the key associated to this data after it has been stored
	 * @throws CredentialResolutionException    if the data could not be stored
	 */
	String store(String key, String data, String comment) throws CredentialResolutionException;
}
