/*
 * Stand-in for the host's IInternalCredentials service (the product's core server, not available
 * here): a small vault that keeps secrets per vault id for the life of the process, served through
 * ServerSideServiceProvider like the host's own factories.
 */
package net.ixralia.system.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.ixralia.core.api.fault.ErrorCode;
import net.ixralia.core.api.fault.ServerFault;
import net.ixralia.core.rest.BmContext;
import net.ixralia.core.rest.ServerSideServiceProvider;

public class InMemoryInternalCredentials
		implements IInternalCredentials, ServerSideServiceProvider.IServerSideServiceFactory<IInternalCredentials> {

	private static final Map<String, Map<String, String>> VAULTS = new ConcurrentHashMap<>();

	@Override
	public Class<IInternalCredentials> factoryClass() {
		return IInternalCredentials.class;
	}

	@Override
	public IInternalCredentials instance(BmContext context, String... params) {
		return this;
	}

	@Override
	public String resolveVaultSecret(String vaultId, String secretId) throws ServerFault {
		String value = VAULTS.getOrDefault(vaultId, Map.of()).get(secretId);
		if (value == null) {
			throw new ServerFault("Secret '" + secretId + "' not found in vault '" + vaultId + "'",
					ErrorCode.BAD_REQUEST);
		}
		return value;
	}

	@Override
	public String storeVaultSecret(String vaultId, String secretId, String value) throws ServerFault {
		VAULTS.computeIfAbsent(vaultId, id -> new ConcurrentHashMap<>()).put(secretId, value);
		return "vault://" + vaultId + "/" + secretId;
	}
}
