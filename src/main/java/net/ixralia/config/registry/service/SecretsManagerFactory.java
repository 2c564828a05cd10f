package net.ixralia.config.registry.service;

import java.util.Arrays;
import java.util.function.Supplier;

import net.ixralia.config.registry.secrets.ISecretsManager;
import net.ixralia.config.registry.service.internal.SecretsManagerService;
import net.ixralia.core.api.fault.ServerFault;
import net.ixralia.core.context.SecurityContext;
import net.ixralia.core.rest.BmContext;
import net.ixralia.core.rest.ServerSideServiceProvider;
import net.ixralia.system.api.IInternalCredentials;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for {@link ISecretsManager}. Each requester gets its own service
 * instance constructed with the supplied {@code Supplier<IInternalCredentials>}.
 * By default the supplier resolves {@code IInternalCredentials} through the
 * system {@code ServerSideServiceProvider}; a custom supplier can be passed to
 * the second constructor.
 */
public class SecretsManagerFactory implements ServerSideServiceProvider.IServerSideServiceFactory<ISecretsManager> {

	private static final Logger logger = LoggerFactory.getLogger(SecretsManagerFactory.class);

	private final Supplier<IInternalCredentials> credentialsSupplier;

	/**
	 * Default constructor: defers the {@code IInternalCredentials} lookup
	 * to call time.
	 */
	public SecretsManagerFactory() {
		// The lambda runs on every get(), so IInternalCredentials is looked up at each vault call,
		// under the SYSTEM context with "global.virt", never the requester's context.
		this.credentialsSupplier = () -> ServerSideServiceProvider
				.getProvider(SecurityContext.SYSTEM)
				.instance(IInternalCredentials.class, "global.virt");
	}

	/** Constructor for injecting a custom credentials supplier. */
	public SecretsManagerFactory(Supplier<IInternalCredentials> credentialsSupplier) {
		// Not null-checked; a null supplier only fails at the first non-etcd vault call, since
		// etcd reads and writes never consult it.
		this.credentialsSupplier = credentialsSupplier;
	}

	@Override
	public Class<ISecretsManager> factoryClass() {
		return ISecretsManager.class;
	}

	/**
	 * Returns a per-requester {@link SecretsManagerService}. Vault selection
	 * happens inside {@link ISecretsManager#resolve(String)} based on the
	 * {@code vault://<id>/...} URI, so {@code params} are ignored.
	 */
	@Override
	public ISecretsManager instance(BmContext context, String... params) throws ServerFault {
		// Null or empty params produce no warning; any other params are only logged.
		if (params != null && params.length > 0) {
			logger.warn("SecretsManagerFactory ignores params {}; vault selection happens inside resolve()",
					Arrays.toString(params));
		}
		// The requester's context is not passed on, so vault access depends only on the supplier.
		return new SecretsManagerService(credentialsSupplier);
	}
}
