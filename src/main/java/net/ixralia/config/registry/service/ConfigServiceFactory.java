/*
 * Supplies IConfig through the server-side service provider: each instance call builds a new
 * ConfigService bound to the caller's context and the shared ConfigRegistry.
 */
package net.ixralia.config.registry.service;

import net.ixralia.config.registry.ConfigRegistry;
import net.ixralia.config.registry.api.IConfig;
import net.ixralia.config.registry.service.internal.ConfigService;
import net.ixralia.core.api.fault.ServerFault;
import net.ixralia.core.rest.BmContext;
import net.ixralia.core.rest.ServerSideServiceProvider;

public final class ConfigServiceFactory implements ServerSideServiceProvider.IServerSideServiceFactory<IConfig> {

	@Override
	public Class<IConfig> factoryClass() {
		return IConfig.class;
	}

	@Override
	public IConfig instance(BmContext context, String... params) throws ServerFault {
		// Any params are ignored, so instances differ only by context.
		return new ConfigService(context, ConfigRegistry.get());
	}
}
