/*
 * Exercises ConfigRegistry against the etcd-backed store. Writes go in through apply and come back
 * through the watcher into the snapshot, which is why each step waits with applyAndAwait.
 * Listeners hear only of changes that alter the current product's view. The other tests cover the
 * refusal of bootstrap keys, validation of the state a write would produce, and the transaction op
 * cap. The registry is a shared singleton, so each test unsets what it wrote and resets the
 * current product to null, leaving an empty snapshot behind.
 */
package net.ixralia.config.registry;

import static net.ixralia.config.registry.RegistryTestSupport.applyAndAwait;
import static net.ixralia.config.registry.RegistryTestSupport.await;
import static net.ixralia.config.registry.RegistryTestSupport.awaitStored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.ixralia.config.registry.keys.BootstrapKeys;
import net.ixralia.config.registry.keys.CoreKeys;
import net.ixralia.config.registry.keys.InfraKeys;
import net.ixralia.config.registry.keys.MailKeys;
import net.ixralia.config.registry.schema.ConfigKey;
import net.ixralia.config.registry.schema.ConfigKeyIndex;
import net.ixralia.config.registry.schema.ConfigOverride;

import org.junit.jupiter.api.Test;

class ConfigRegistryTest {

	private final ConfigRegistry registry = ConfigRegistry.get();

	@Test
	void readsAndNotifiesForTheCurrentProduct() throws Exception {
		ConfigKey<Integer> tasks = CoreKeys.POOL_TASKS_SIZE;
		List<Set<ConfigKey<?>>> notified = new CopyOnWriteArrayList<>();
		// The current product is registry-wide state; the finally block puts it back to null so
		// later tests read the global view.
		registry.currentProduct("bm-eas");
		try (AutoCloseable listener = registry.addChangeListener(notified::add)) {
			// Dispatches of earlier tests' writes may still come first: wait for this write's own.
			applyAndAwait(MailKeys.IMAP_PORT.withValue(1993));
			await(() -> notified.contains(Set.of(MailKeys.IMAP_PORT)));
			notified.clear();
			// Another product's slice leaves this product's view alone: no notification.
			applyAndAwait(tasks.withValue("bm-core", 40));
			applyAndAwait(MailKeys.IMAP_PORT.withValue(1994));
			await(() -> !notified.isEmpty());
			assertEquals(List.of(Set.of(MailKeys.IMAP_PORT)), notified);

			// Global 20 plus bm-eas 30 change the bm-eas view, giving the second notification. The
			// bm-eas view then reads 30, bm-core keeps its own slice of 40, and bm-mapi, which has
			// no slice, falls back to the global 20.
			applyAndAwait(tasks.withValue(20), tasks.withValue("bm-eas", 30));
			await(() -> notified.size() == 2);
			assertEquals(Set.of(tasks), notified.get(1));
			assertEquals(30, registry.getValue(tasks));
			assertEquals(1994, registry.effective().value(MailKeys.IMAP_PORT));
			assertEquals(Optional.of(30), registry.optionalEffectiveValue(tasks));
			// A key with no effective value yields an empty Optional rather than a default.
			assertEquals(Optional.empty(), registry.optionalEffectiveValue(InfraKeys.AUDITLOG_STORE_SERVER));
			registry.currentProduct("bm-core");
			assertEquals(40, registry.getValue(tasks));
			registry.currentProduct("bm-mapi");
			assertEquals(20, registry.getValue(tasks));
		} finally {
			registry.currentProduct(null);
			// Every row written above is unset, including the bm-core slice, so the shared store
			// is left empty.
			applyAndAwait(tasks.unset(), tasks.unset("bm-eas"), tasks.unset("bm-core"), MailKeys.IMAP_PORT.unset());
		}
	}

	@Test
	void refusesBootstrapKeys() {
		// apply refuses the row before writing anything, and the message names the key's path.
		var refused = assertThrows(IllegalArgumentException.class,
				() -> registry.apply(List.of(BootstrapKeys.SERVER_UID.withValue("other"))));
		assertEquals("BOOTSTRAP-scoped keys cannot be overridden: bootstrap/server-uid", refused.getMessage());
	}

	@Test
	void validatesTheStateAsItWouldBeAfterTheWrite() {
		var nodelay = MailKeys.IMAP_TCP_NODELAY;
		var cork = MailKeys.IMAP_TCP_CORK;
		String exclusive = "Cross-validation failed: mutuallyExclusive(mail/imap/tcp-nodelay, mail/imap/tcp-cork)";
		// Setting cork alone already fails: the write is judged together with nodelay's default,
		// not on the written rows only.
		assertEquals(exclusive, assertThrows(IllegalArgumentException.class,
				() -> registry.apply(List.of(cork.withValue(true)))).getMessage());
		assertEquals("Invalid value for 'mail/imap/port': Value 0 is not in range [1, 65535]",
				assertThrows(IllegalArgumentException.class,
						() -> registry.apply(List.of(MailKeys.IMAP_PORT.withValue(0)))).getMessage());
		// A product slice is checked in that product's view.
		assertEquals("[bm-eas] Cross-validation failed: core/mapi/timeout/long-polling >= core/mapi/notification-wait",
				assertThrows(IllegalArgumentException.class, () -> registry.apply(
						List.of(CoreKeys.MAPI_TIMEOUT_LONG_POLLING.withValue("bm-eas", Duration.ofMinutes(1)))))
						.getMessage());

		// With nodelay explicitly false, cork may be true. Unsetting nodelay alone would bring
		// back its default and break the rule, so that write is refused. The finally block unsets
		// both in one valid batch.
		applyAndAwait(nodelay.withValue(false), cork.withValue(true));
		try {
			assertEquals(exclusive,
					assertThrows(IllegalArgumentException.class, () -> registry.apply(List.of(nodelay.unset()))).getMessage());
		} finally {
			applyAndAwait(nodelay.unset(), cork.unset());
		}
	}

	@Test
	void disabledValidationLetsFailuresThroughAndSplitsBatchesOverTheTxnCap() {
		// Builds an override carrying its static default for each non-bootstrap, non-optional key;
		// optional keys are left out because the builder gives them no static default.
		List<ConfigOverride<?>> defaults = ConfigKeyIndex.get().all().stream()
				.filter(key -> key.scope() != ConfigKey.ConfigScope.BOOTSTRAP && !key.isOptional())
				.<ConfigOverride<?>>map(key -> withStaticDefault(key)).toList();
		List<ConfigOverride<?>> unsets = defaults.stream().<ConfigOverride<?>>map(ConfigOverride::asUnset).toList();
		int cap = registry.getValue(InfraKeys.ETCD_MAX_TXN_OPS);
		// The check below only means something when the batch is larger than the op cap, which is
		// read from the registry itself.
		assertTrue(defaults.size() > cap);
		// With validation on, the oversized batch is refused with ConfigStoreException, whose
		// message gives both the needed op count and the cap.
		var refused = assertThrows(ConfigStoreException.class, () -> registry.apply(defaults));
		assertTrue(refused.getMessage().startsWith(
				"etcd transaction requires " + defaults.size() + " ops but infra/etcd/max-txn-ops limit is " + cap));

		// While this JVM-wide property is set, the same oversized batch is accepted and stored in
		// full, and an invalid state can be written. It is cleared in finally so that later tests
		// validate again.
		System.setProperty("bm.config.validation.disabled", "true");
		try {
			registry.apply(defaults);
			awaitStored(defaults);
			// Port 25 clashes with one of the other mail ports under mustDiffer; the write is
			// stored, and validateCurrentState still reports the clash.
			applyAndAwait(MailKeys.IMAP_PORT.withValue(25));
			assertEquals(List.of("Cross-validation failed: mustDiffer(mail/imap/port, mail/smtp/port, mail/pop3/port, mail/lmtp/port)"),
					registry.validateCurrentState());
			registry.apply(unsets);
			awaitStored(unsets);
		} finally {
			System.clearProperty("bm.config.validation.disabled");
		}
		// Unsetting every default row leaves the snapshot empty for later tests.
		assertEquals(0, registry.snapshot().size());
	}

	/**
	 * The generic helper lets a wildcard key capture T, so the key is paired with a default of its
	 * own type.
	 */
	private static <T> ConfigOverride<T> withStaticDefault(ConfigKey<T> key) {
		return key.withValue(key.staticDefault());
	}
}
