/*
 * Stand-in for the host's ServerSideServiceProvider (the product's core server, not available
 * here): finds the service factories registered through java.util.ServiceLoader and calls the one
 * that serves the class asked for, under the provider's security context.
 */
package net.ixralia.core.rest;

import java.util.ServiceLoader;

import net.ixralia.core.api.fault.ErrorCode;
import net.ixralia.core.api.fault.ServerFault;
import net.ixralia.core.context.SecurityContext;

public class ServerSideServiceProvider {

	public interface IServerSideServiceFactory<T> {

		Class<T> factoryClass();

		T instance(BmContext context, String... params) throws ServerFault;
	}

	private final BmContext context;

	private ServerSideServiceProvider(SecurityContext securityContext) {
		this.context = new BmContext(securityContext);
	}

	public static ServerSideServiceProvider getProvider(SecurityContext securityContext) {
		return new ServerSideServiceProvider(securityContext);
	}

	public <T> T instance(Class<T> serviceClass, String... params) throws ServerFault {
		for (IServerSideServiceFactory<?> factory : ServiceLoader.load(IServerSideServiceFactory.class)) {
			if (factory.factoryClass() == serviceClass) {
				return serviceClass.cast(factory.instance(context, params));
			}
		}
		throw new ServerFault("No service factory registered for " + serviceClass.getName(), ErrorCode.BAD_REQUEST);
	}
}
