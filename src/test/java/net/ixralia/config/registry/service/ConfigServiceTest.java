/*
 * Tests the IConfig service obtained from the server-side provider, both as the system caller and
 * as a single-domain caller. Writes go through patchOverrides or deleteOverrides and reach the
 * registry's snapshot only through the etcd watcher, so each test waits on the snapshot before
 * reading back. After each test, every mail and core override is deleted and the test waits for an
 * empty snapshot.
 */
package net.ixralia.config.registry.service;

import static net.ixralia.config.registry.RegistryTestSupport.await;
import static net.ixralia.config.registry.RegistryTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.ixralia.config.registry.ConfigRegistry;
import net.ixralia.config.registry.api.ConfigSchemaItem;
import net.ixralia.config.registry.api.ConfigValueItem;
import net.ixralia.config.registry.api.IConfig;
import net.ixralia.core.api.fault.ErrorCode;
import net.ixralia.core.api.fault.ServerFault;
import net.ixralia.core.context.SecurityContext;
import net.ixralia.core.rest.ServerSideServiceProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ConfigServiceTest {

	private final IConfig config = config(SecurityContext.SYSTEM);

	private static IConfig config(SecurityContext context) {
		return ServerSideServiceProvider.getProvider(context).instance(IConfig.class);
	}

	/**
	 * Waits on one chosen path; the tests then read other rows of the same patch, which
	 * patchOverrides writes all or none.
	 */
	private void patchAndAwait(Map<String, String> values, String scopedPath, Object expected) {
		config.patchOverrides(values);
		// Optional.ofNullable(null) is empty, so a null expected value waits until the row is
		// gone.
		await(() -> stored(scopedPath).equals(Optional.ofNullable(expected)));
	}

	@AfterEach
	void deleteOverrides() {
		// Only these two prefixes are cleared because the tests here write only under mail and
		// core.
		config.deleteOverrides("mail");
		config.deleteOverrides("core");
		await(() -> ConfigRegistry.get().snapshot().size() == 0);
	}

	@Test
	void getValuesReportsEffectiveValuesUnderThePrefix() {
		patchAndAwait(Map.of("core/pool/tasks/size/bm-eas", "30", "mail/imap/port", "1993"), "mail/imap/port", 1993);

		List<ConfigValueItem> imap = config.getValues("mail/imap");
		assertTrue(imap.contains(new ConfigValueItem("mail/imap/port", "1993")));
		assertTrue(imap.contains(new ConfigValueItem("mail/imap/idle-timeout", "30m")));
		assertTrue(imap.stream().allMatch(item -> item.key().startsWith("mail/imap/")));
		// The global effective value is listed under the plain path, 16 by default, and each
		// product slice under the path followed by its product.
		List<ConfigValueItem> tasks = config.getValues("core/pool/tasks");
		assertTrue(tasks.contains(new ConfigValueItem("core/pool/tasks/size", "16")));
		assertTrue(tasks.contains(new ConfigValueItem("core/pool/tasks/size/bm-eas", "30")));
		// With a null prefix, every key is listed except bootstrap keys and optional keys with no
		// value, such as the kafka servers.
		List<ConfigValueItem> all = config.getValues(null);
		assertTrue(all.stream().noneMatch(item -> item.key().startsWith("bootstrap/")));
		assertFalse(all.stream().anyMatch(item -> item.key().equals("infra/kafka/bootstrap-servers")));
	}

	@Test
	void getSchemaDescribesEachKey() {
		patchAndAwait(Map.of("mail/imap/port", "1993"), "mail/imap/port", 1993);

		ConfigSchemaItem port = config.getSchema("mail/imap/port").getFirst();
		// The overrides map keys the global row as global. optional is null rather than false for
		// a key that is not optional, and the validator list gives the key's own range before the
		// cross-validator.
		assertEquals(new ConfigSchemaItem("mail/imap/port", "integer", "1143", null, "GLOBAL", null,
				Map.of("global", "1993"), "Internal IMAP listening port",
				List.of("range(1, 65535)", "mustDiffer(mail/imap/port, mail/smtp/port, mail/pop3/port, mail/lmtp/port)"),
				"imap.port", "imap.conf", null), port);
		ConfigSchemaItem workers = config.getSchema("core/pool/worker/size").getFirst();
		assertEquals("CPU × 2 + 2", workers.computed());
		assertEquals("PRODUCT", workers.scope());
		ConfigSchemaItem kafka = config.getSchema("infra/kafka/bootstrap-servers").getFirst();
		assertEquals(Boolean.TRUE, kafka.optional());
		assertNull(kafka.defaultValue());
		List<ConfigSchemaItem> imap = config.getSchema("mail/imap");
		// The list for a prefix is checked to be in key order by comparing it with a sorted copy.
		assertEquals(imap.stream().map(ConfigSchemaItem::key).sorted().toList(), imap.stream().map(ConfigSchemaItem::key).toList());
		assertTrue(config.getSchema("bootstrap").isEmpty());
	}

	@Test
	void patchOverridesTakesCanonicalLegacyGlobalAndProductPaths() {
		// A single patch may mix a legacy key, a /global path and a product path. Each is stored
		// at its canonical row, so imap.port lands at mail/imap/port and
		// core/pool/tasks/size/global at core/pool/tasks/size.
		Map<String, String> patch = new HashMap<>(Map.of("imap.port", "1993", "core/pool/tasks/size/global", "20",
				"core/pool/tasks/size/bm-eas", "30"));
		patchAndAwait(patch, "core/pool/tasks/size/bm-eas", 30);
		assertEquals(Optional.of(1993), stored("mail/imap/port"));
		assertEquals(Optional.of(20), stored("core/pool/tasks/size"));

		// A null value unsets the override.
		patch = new HashMap<>();
		// A HashMap is needed here because Map.of refuses null values; the null asks for the
		// bm-eas slice to be unset.
		patch.put("core/pool/tasks/size/bm-eas", null);
		patchAndAwait(patch, "core/pool/tasks/size/bm-eas", null);
	}

	@Test
	void patchOverridesRejectsTheWholePatchWithEveryError() {
		Map<String, String> patch = new LinkedHashMap<>();
		patch.put("mail/pop3/port", "1995");
		patch.put("mail/imap/port", "abc");
		patch.put("mail/nope", "1");
		patch.put("mail/lmtp/port", "0");
		var refused = assertThrows(ServerFault.class, () -> config.patchOverrides(patch));
		assertEquals(ErrorCode.BAD_REQUEST, refused.getCode());
		// Parse and lookup errors are gathered and joined with semicolons in patch order. The lmtp
		// port of 0 is not reported until they are gone, so range checks, then cross-validation,
		// run only once every path resolves and parses.
		assertEquals("mail/imap/port: Cannot parse integer: 'abc'; mail/nope: no config key found", refused.getMessage());

		patch.remove("mail/imap/port");
		patch.remove("mail/nope");
		assertEquals("Invalid value for 'mail/lmtp/port': Value 0 is not in range [1, 65535]",
				assertThrows(ServerFault.class, () -> config.patchOverrides(patch)).getMessage());
		assertEquals("Cross-validation failed: mustDiffer(mail/imap/port, mail/smtp/port, mail/pop3/port, mail/lmtp/port)",
				assertThrows(ServerFault.class, () -> config.patchOverrides(Map.of("mail/imap/port", "25"))).getMessage());
		assertEquals("BOOTSTRAP-scoped keys cannot be overridden: bootstrap/server-uid",
				assertThrows(ServerFault.class, () -> config.patchOverrides(Map.of("bootstrap/server-uid", "x"))).getMessage());
		// Every patch above was refused as a whole, so the valid pop3 row from the first one was
		// never stored.
		assertEquals(Optional.empty(), stored("mail/pop3/port"));
	}

	@Test
	void deleteOverridesUnsetsEverythingUnderThePrefix() {
		patchAndAwait(Map.of("mail/imap/port", "1993", "mail/imap/idle-timeout", "5m", "mail/pop3/port", "1995"),
				"mail/pop3/port", 1995);

		// Deleting mail/imap removes only the keys under that prefix; mail/pop3/port stays.
		config.deleteOverrides("mail/imap");
		await(() -> stored("mail/imap/port").isEmpty() && stored("mail/imap/idle-timeout").isEmpty());
		assertEquals(Optional.of(1995), stored("mail/pop3/port"));
	}

	@Test
	void validateReportsTheErrorsOfTheCurrentState() {
		// With no overrides, the defaults pass every check. The property lets the clashing port 25
		// be stored and is cleared straight away; validate then reports the clash in the stored
		// state.
		assertEquals(List.of(), config.validate().errors());
		System.setProperty("bm.config.validation.disabled", "true");
		try {
			patchAndAwait(Map.of("mail/imap/port", "25"), "mail/imap/port", 25);
		} finally {
			System.clearProperty("bm.config.validation.disabled");
		}
		assertEquals(List.of("Cross-validation failed: mustDiffer(mail/imap/port, mail/smtp/port, mail/pop3/port, mail/lmtp/port)"),
				config.validate().errors());
	}

	@Test
	void onlyADomainGlobalCallerWrites() {
		// A single-domain caller reads the same values as the system caller but is refused with
		// PERMISSION_DENIED on every write, even an empty patch.
		IConfig tenant = config(new SecurityContext("acme.test"));
		assertEquals(config.getValues("mail/smtp"), tenant.getValues("mail/smtp"));
		for (Runnable write : List.<Runnable>of(() -> tenant.patchOverrides(Map.of()), () -> tenant.deleteOverrides("mail"))) {
			var refused = assertThrows(ServerFault.class, write::run);
			assertEquals(ErrorCode.PERMISSION_DENIED, refused.getCode());
			assertEquals("systemManagement role required", refused.getMessage());
		}
	}
}
