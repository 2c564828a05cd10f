package net.ixralia.config.registry;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.Client;
import io.etcd.jetcd.KV;
import io.etcd.jetcd.Watch;
import io.etcd.jetcd.kv.GetResponse;
import io.etcd.jetcd.op.Op;
import io.etcd.jetcd.options.DeleteOption;
import io.etcd.jetcd.options.GetOption;
import io.etcd.jetcd.options.PutOption;
import io.etcd.jetcd.options.WatchOption;
import io.etcd.jetcd.watch.WatchEvent;
import io.etcd.jetcd.watch.WatchResponse;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import net.ixralia.config.registry.keys.InfraKeys;
import net.ixralia.config.registry.schema.ConfigKey;
import net.ixralia.config.registry.schema.ConfigKeyIndex;
import net.ixralia.config.registry.schema.ConfigOverride;
import net.ixralia.config.registry.schema.ConfigOverrides;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Etcd-backed persistence for {@link ConfigOverrides}. Loads existing overrides
 * from etcd on startup, subscribes to a prefix watcher to keep the in-memory
 * snapshot in sync, and exposes {@link #snapshot()} for reads and
 * {@link #apply(Collection)} for batched writes.
 *
 * <p>The store parses each etcd string into a {@code ConfigOverride} via
 * {@link ConfigKeyIndex#resolve}.
 */
public final class ConfigOverridesEtcdStore implements AutoCloseable {

	/**
	 * Pairs the loaded overrides with the etcd revision they were read at, so the watcher can
	 * resume right after that revision.
	 */
	private record SnapshotAtRevision(ConfigOverrides overrides, long revision) {
	}

	private static final Logger logger = LoggerFactory.getLogger(ConfigOverridesEtcdStore.class);
	private static final String PREFIX = "configuration/";
	private static final int TIMEOUT_SECONDS = 5;

	private final KV kvClient;
	private final Watch.Watcher watcher;
	private final AtomicReference<ConfigOverrides> cache;
	/**
	 * No-op default, so watch events that arrive before setUpdateListener do not hit a null.
	 * Volatile because it is set on one thread and read on the watcher's callback thread.
	 */
	private volatile BiConsumer<List<ConfigOverride<?>>, ConfigOverrides> updateListener = (c, s) -> {
	};

	public ConfigOverridesEtcdStore(Client etcdClient) {
		if (etcdClient == null) {
			throw new IllegalStateException("etcd is not available");
		}
		this.kvClient = etcdClient.getKVClient();
		// Order matters: load first, then fill the cache, then start the watcher. Watch callbacks
		// read the cache, so it must exist before they can fire.
		SnapshotAtRevision initial = loadAllFromEtcd();
		this.cache = new AtomicReference<>(initial.overrides());
		this.watcher = startWatcher(etcdClient.getWatchClient(), initial.revision());
	}

	/**
	 * Production wires this to {@link ConfigRegistry}'s {@code onWatcherUpdate}.
	 */
	public void setUpdateListener(BiConsumer<List<ConfigOverride<?>>, ConfigOverrides> listener) {
		this.updateListener = listener;
	}

	private SnapshotAtRevision loadAllFromEtcd() {
		ByteSequence prefixKey = ByteSequence.from(PREFIX, StandardCharsets.UTF_8);
		GetOption getOption = GetOption.builder().isPrefix(true).build();
		try {
			GetResponse resp = kvClient.get(prefixKey, getOption).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
			List<ConfigOverride<?>> loaded = new ArrayList<>();
			resp.getKvs().forEach(kv -> {
				// A prefix get only returns keys that start with PREFIX, so the cut is always
				// valid. For example, "configuration/a/b" becomes "a/b".
				String path = kv.getKey().toString(StandardCharsets.UTF_8).substring(PREFIX.length());
				String raw = kv.getValue().toString(StandardCharsets.UTF_8);
				parseOverride(path, raw).ifPresent(loaded::add);
			});
			return new SnapshotAtRevision(ConfigOverrides.of(loaded), resp.getHeader().getRevision());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ConfigStoreException("Interrupted while loading config overrides from etcd", e);
		} catch (ExecutionException | TimeoutException e) {
			throw new ConfigStoreException("Failed to load config overrides from etcd", e);
		}
	}

	private Watch.Watcher startWatcher(Watch watchClient, long afterRevision) {
		ByteSequence prefixKey = ByteSequence.from(PREFIX, StandardCharsets.UTF_8);
		// Starts the watch one past the loaded revision, so no change is missed or applied twice.
		// For example, a load at revision 42 watches from 43.
		WatchOption watchOption = WatchOption.builder().isPrefix(true).withRevision(afterRevision + 1).build();
		return watchClient.watch(prefixKey, watchOption,
				Watch.listener(this::applyWatchResponse, this::onWatchError));
	}

	private void onWatchError(Throwable throwable) {
		logger.error("etcd config overrides watcher error", throwable);
	}

	/**
	 * Parses {@code (path, rawValue)} into a {@link ConfigOverride}.
	 * Returns empty for unknown paths, BOOTSTRAP-scoped paths and unparseable
	 * values (logged at WARN).
	 */
	private Optional<ConfigOverride<?>> parseOverride(String path, String rawValue) {
		Optional<ConfigOverride<?>> resolved = ConfigKeyIndex.get().resolve(path);
		if (resolved.isEmpty()) {
			logger.warn("Unknown config key in etcd, ignoring: {}", path);
			return Optional.empty();
		}
		if (resolved.get().key().scope() == ConfigKey.ConfigScope.BOOTSTRAP) {
			logger.warn("BOOTSTRAP-scoped config key in etcd, ignoring: {}", path);
			return Optional.empty();
		}
		try {
			return Optional.of(resolved.get().withRawValue(rawValue));
		} catch (IllegalArgumentException e) {
			logger.warn("Unparseable value for config key '{}' in etcd, ignoring: {}", path, e.getMessage());
			return Optional.empty();
		}
	}

	/**
	 * Folds a watch batch into the cache through {@link ConfigOverrides#with}.
	 * PUTs contribute the parsed override; DELETEs of a path currently present
	 * in the cache contribute the unvalued override resolved for that path.
	 * The listener is notified with the changed overrides and the new snapshot.
	 */
	private void applyWatchResponse(WatchResponse response) {
		List<WatchEvent> events = response.getEvents();
		if (events.isEmpty()) {
			return;
		}
		List<ConfigOverride<?>> applied = new ArrayList<>();
		// updateAndGet may rerun this function if another update wins the CAS. Clearing applied
		// first keeps a retry from adding the same overrides twice.
		ConfigOverrides next = cache.updateAndGet(prev -> {
			applied.clear();
			for (WatchEvent event : events) {
				String path = event.getKeyValue().getKey().toString(StandardCharsets.UTF_8).substring(PREFIX.length());
				if (event.getEventType() == WatchEvent.EventType.PUT) {
					String raw = event.getKeyValue().getValue().toString(StandardCharsets.UTF_8);
					parseOverride(path, raw).ifPresent(applied::add);
				} else if (event.getEventType() == WatchEvent.EventType.DELETE && prev.at(path).isPresent()) {
					ConfigKeyIndex.get().resolve(path).ifPresent(applied::add);
				}
			}
			return prev.with(applied);
		});
		// The listener runs only when something changed, and gets an immutable copy detached from
		// the reused list.
		if (!applied.isEmpty()) {
			updateListener.accept(List.copyOf(applied), next);
		}
	}

	/**
	 * Current {@link ConfigOverrides} the store keeps in sync with etcd.
	 */
	public ConfigOverrides snapshot() {
		return cache.get();
	}

	/**
	 * Reads a key from the snapshot's view without a product.
	 */
	private <T> T globalValue(ConfigKey<T> key) {
		// A null product selects the product-less view.
		return snapshot().view(null).value(key);
	}

	/**
	 * Persists the supplied overrides to etcd. An unset override translates
	 * to a delete; anything else writes the serialized raw value as a flat
	 * string node. Batches larger than {@code infra/etcd/max-txn-ops} are
	 * rejected unless validation is disabled, in which case they are split.
	 */
	public void apply(Collection<ConfigOverride<?>> overrides) {
		// An empty collection returns without any etcd call.
		Op[] ops = overrides.stream().map(ConfigOverridesEtcdStore::toOp).toArray(Op[]::new);
		if (ops.length == 0) {
			return;
		}
		try {
			commitBatched(ops);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ConfigStoreException("Interrupted while applying config updates to etcd", e);
		} catch (ExecutionException | TimeoutException e) {
			throw new ConfigStoreException("Failed to apply config updates to etcd", e);
		}
	}

	private static Op toOp(ConfigOverride<?> override) {
		if (override.isUnset()) {
			return Op.delete(toKey(override.scopedPath()), DeleteOption.DEFAULT);
		}
		// A set override must carry a serialized value; otherwise orElseThrow throws
		// NoSuchElementException.
		return Op.put(toKey(override.scopedPath()), toBytes(override.serializedValue().orElseThrow()),
				PutOption.DEFAULT);
	}

	@Override
	public void close() {
		watcher.close();
	}

	/**
	 * Single transaction while {@code ops.length <= max-txn-ops}; otherwise split into
	 * batches of {@code max-txn-ops} ops each (only when validation is disabled).
	 * <p>A mid-loop failure leaves etcd partially applied, with no rollback, and each
	 * committed batch fires its own watcher notification, so consumers may observe
	 * intermediate state.
	 */
	private void commitBatched(Op[] ops)
			throws InterruptedException, ExecutionException, TimeoutException {
		// The cap is read from the current snapshot, so a pending change to max-txn-ops only
		// counts once the watcher has applied it.
		int cap = globalValue(InfraKeys.ETCD_MAX_TXN_OPS);
		if (ops.length > cap) {
			if (ConfigRegistry.isValidationDisabled()) {
				logger.warn(
						"etcd transaction exceeds --max-txn-ops limit ({} ops > {}): splitting into {} batches. "
								+ "Watcher may fire with intermediate config state between batches.",
						ops.length, cap, Math.ceilDiv(ops.length, cap));
			} else {
				throw new ConfigStoreException(
						"etcd transaction requires " + ops.length + " ops but infra/etcd/max-txn-ops limit is " + cap
								+ "; raise --max-txn-ops and infra/etcd/max-txn-ops above the registry key count");
			}
		}
		int from = 0;
		while (from < ops.length) {
			// The last batch may be shorter: 250 ops with a cap of 100 splits into [0,100),
			// [100,200) and [200,250).
			int to = Math.min(ops.length, from + cap);
			Op[] batch = Arrays.copyOfRange(ops, from, to);
			try {
				kvClient.txn().Then(batch).commit().get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
				from = to;
			} catch (InterruptedException | ExecutionException | TimeoutException e) {
				// from > 0 means earlier batches are already committed in etcd.
				if (from > 0) {
					logger.error("etcd batched transaction failed after committing {} of {} ops; "
							+ "etcd state may be partially applied", from, ops.length);
				}
				throw e;
			}
		}
	}

	private static ByteSequence toKey(String scopedPath) {
		return ByteSequence.from(PREFIX + scopedPath, StandardCharsets.UTF_8);
	}

	private static ByteSequence toBytes(String value) {
		return ByteSequence.from(value, StandardCharsets.UTF_8);
	}
}
