/*
 * Stand-in for the host's shared etcd client holder (the product's core server, not available
 * here): hands out one jetcd Client built from the bootstrap endpoints.
 */
package net.ixralia.lib.etcd;

import io.etcd.jetcd.Client;

import java.util.List;

import net.ixralia.config.registry.keys.BootstrapKeys;

public final class EtcdClient {

	private static Client client;

	private EtcdClient() {
	}

	/** The shared client, built on the first call; null when no endpoint is configured. */
	public static synchronized Client client() {
		List<String> endpoints = BootstrapKeys.ETCD_ENDPOINTS.effectiveDefault();
		if (client == null && !endpoints.isEmpty()) {
			client = Client.builder()
					.endpoints(endpoints.stream().map(e -> e.contains("://") ? e : "http://" + e).toArray(String[]::new))
					.maxInboundMessageSize(Math.toIntExact(BootstrapKeys.ETCD_MAX_INBOUND_MESSAGE_SIZE.effectiveDefault()))
					.build();
		}
		return client;
	}
}
