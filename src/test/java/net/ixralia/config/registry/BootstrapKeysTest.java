/*
 * Checks that the bootstrap keys take their defaults from the environment the test run provides,
 * and that the registry then reports bootstrap as configured.
 */
package net.ixralia.config.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.ixralia.config.registry.keys.BootstrapKeys;

import org.junit.jupiter.api.Test;

/** The test run gives the bootstrap values through the environment (see pom.xml and with-etcd.sh). */
class BootstrapKeysTest {

	@Test
	void resolvesTheBootstrapValuesFromTheEnvironment() {
		// The endpoints key holds a list, so the single environment value comes back as a
		// one-element list.
		assertEquals(List.of(System.getenv("BM_BOOTSTRAP_ETCD_ENDPOINTS")), BootstrapKeys.ETCD_ENDPOINTS.effectiveDefault());
		assertEquals("test-server", BootstrapKeys.SERVER_UID.effectiveDefault());
		assertEquals("test-installation", BootstrapKeys.INSTALLATION_ID.effectiveDefault());
		assertEquals(8L * 1024 * 1024, BootstrapKeys.ETCD_MAX_INBOUND_MESSAGE_SIZE.effectiveDefault());
		assertTrue(BootstrapKeys.bootstrapConfigured());
	}
}
