package net.ixralia.config.registry.secrets;

/**
 * Unset keys and failed lookups throw different checked exceptions, letting callers treat each
 * separately.
 */
public interface ISecretsManager {

	/**
	 * Resolves the underlying string mapped to this credential reference
	 *
	 * @return the data mapped to this reference
	 * @throws CredentialNotSetException        if no value is set for this reference
	 * @throws CredentialResolutionException    if the reference could not be resolved
	 */
	String resolve(String rawCredential) throws CredentialNotSetException, CredentialResolutionException;

	/**
	 * Stores a string under {@code secretId} in the vault {@code vaultId}
	 *
	 * @return the reference associated to this value after it has been stored
	 * @throws CredentialResolutionException    if the value could not be stored
	 */
	String store(String vaultId, String secretId, String value) throws CredentialResolutionException;
}
