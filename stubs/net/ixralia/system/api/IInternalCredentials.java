/*
 * Stand-in for the host's IInternalCredentials (the product's core server, not available here):
 * the external vaults' secrets service.
 */
package net.ixralia.system.api;

import net.ixralia.core.api.fault.ServerFault;

public interface IInternalCredentials {

	String resolveVaultSecret(String vaultId, String secretId) throws ServerFault;

	String storeVaultSecret(String vaultId, String secretId, String value) throws ServerFault;
}
