package net.ixralia.config.registry;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.ixralia.config.registry.schema.ConfigKey;
import net.ixralia.config.registry.schema.ConfigKeyIndex;
import net.ixralia.config.registry.schema.ConfigOverride;
import net.ixralia.config.registry.schema.ConfigOverrides;
import net.ixralia.config.registry.schema.ConfigSchemaExporter;
import net.ixralia.lib.etcd.EtcdClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton entry point for the etcd-backed configuration registry: etcd reads, writes,
 * watcher integration, cross-validation, and change-listener dispatch.
 */
public final class ConfigRegistry {

	private static final Logger logger = LoggerFactory.getLogger(ConfigRegistry.class);

	/**
	 * Eager instance: the etcd load runs during class initialization. A failure there surfaces as
	 * ExceptionInInitializerError on first use.
	 */
	private static final ConfigRegistry INSTANCE = new ConfigRegistry();

	// Single-threaded executor for etcd watcher dispatch: serializes validation and
	// listener callbacks. Fire-and-forget submission.
	private static final ExecutorService UPDATE_PROCESSOR_EXECUTOR = Executors
			.newSingleThreadExecutor(runnable -> {
				Thread workerThread = new Thread(runnable, "config-registry-update-processor");
				// Daemon thread, so a pending dispatch never keeps the JVM alive.
				workerThread.setDaemon(true);
				return workerThread;
			});

	private final ConfigOverridesEtcdStore overridesStore;
	/**
	 * Copy-on-write, because the executor iterates while other threads add or remove listeners.
	 */
	private final List<Consumer<Set<ConfigKey<?>>>> changeListeners = new CopyOnWriteArrayList<>();
	// Binary's product name, inferred once at construction so every call to
	// `effective()` materializes the product view without the caller having
	// to thread it through.
	private volatile String currentProduct;

	private ConfigRegistry() {
		// Set before the store and listener exist, since onWatcherUpdate reads currentProduct.
		this.currentProduct = inferProduct();
		// Every key section registers its keys before the first etcd load parses stored overrides.
		try {
			ConfigSchemaExporter.loadKeySections();
		} catch (Exception e) {
			throw new IllegalStateException("Failed to load the key sections", e);
		}
		this.overridesStore = new ConfigOverridesEtcdStore(EtcdClient.client());
		// Watch events that arrive before this line go to the store's no-op listener.
		this.overridesStore.setUpdateListener(this::onWatcherUpdate);
		// Startup validation only logs and never throws.
		List<String> startupErrors = validateCurrentState();
		if (!startupErrors.isEmpty()) {
			logger.warn("Config validation errors on startup: {}", String.join("; ", startupErrors));
		}
		logger.info("ConfigRegistry loaded {} keys ({} overrides{})", ConfigKeyIndex.get().all().size(),
				overridesStore.snapshot().size(),
				startupErrors.isEmpty() ? ", all valid" : ", " + startupErrors.size() + " validation error(s)");
	}

	/**
	 * Reads the product from the {@code net.ixralia.property.product} system property.
	 * Returns {@code null} when it is unset, blank or {@code unknown}.
	 */
	private static String inferProduct() {
		String product = System.getProperty("net.ixralia.property.product");
		return (product == null || product.isBlank() || "unknown".equals(product)) ? null : product;
	}

	public static ConfigRegistry get() {
		return INSTANCE;
	}

	public <T> T getValue(ConfigKey<T> key) {
		return effective().value(key);
	}

	/**
	 * Empty-aware read: present when the effective value is non-null, empty otherwise.
	 */
	public <T> Optional<T> optionalEffectiveValue(ConfigKey<T> key) {
		return Optional.ofNullable(effective().value(key));
	}

	/**
	 * Effective config for the current product.
	 */
	public ConfigOverrides.EffectiveConfig effective() {
		return snapshot().view(currentProduct);
	}

	/**
	 * Current layered snapshot. Replaced atomically on etcd watcher updates;
	 * callers hold a reference for one coherent read.
	 */
	public ConfigOverrides snapshot() {
		return overridesStore.snapshot();
	}

	@VisibleForTesting
	public void currentProduct(String productName) {
		this.currentProduct = productName;
	}

	/**
	 * Apply a batch of overrides to etcd. An unset override translates to an etcd
	 * delete. {@link ConfigKey.ConfigScope#BOOTSTRAP} keys are rejected.
	 * Validation runs (including cross-key and product views) before the writes land.
	 * etcd watchers push the changes back into the store's snapshot.
	 */
	public void apply(Collection<ConfigOverride<?>> configUpdates) {
		// Order matters: reject BOOTSTRAP keys, then validate, then write. The snapshot only
		// changes later, when the watcher sees the write.
		rejectBootstrapScoped(configUpdates);
		validateBeforeWrite(configUpdates);
		overridesStore.apply(configUpdates);
	}

	/**
	 * Unsets every override returned by {@link ConfigOverrides#underPrefix(String)}
	 * for {@code pathPrefix}, going through {@link #apply}, so BOOTSTRAP keys are
	 * rejected and validation runs as for any other write. A prefix that matches
	 * nothing is a no-op.
	 */
	public void deleteByPrefix(String pathPrefix) {
		// asUnset turns each match into an etcd delete.
		apply(overridesStore.snapshot()
				.underPrefix(pathPrefix)
				.<ConfigOverride<?>>map(ConfigOverride::asUnset)
				.toList());
	}

	private static void rejectBootstrapScoped(Collection<ConfigOverride<?>> updates) {
		var blocked = updates.stream()
				.map(ConfigOverride::key)
				.filter(key -> key.scope() == ConfigKey.ConfigScope.BOOTSTRAP)
				.map(ConfigKey::path)
				.toList();
		if (!blocked.isEmpty()) {
			throw new IllegalArgumentException(
					"BOOTSTRAP-scoped keys cannot be overridden: " + String.join(", ", blocked));
		}
	}

	/**
	 * Validates the currently loaded configuration. Returns an empty list if valid,
	 * otherwise a list of human-readable error messages describing each violation.
	 * Cross-key validators run on the product-less view and on each product's view
	 * present in the snapshot.
	 */
	public List<String> validateCurrentState() {
		ConfigOverrides snapshot = overridesStore.snapshot();
		return validationErrors(snapshot, snapshot.all().toList(), null, snapshot.products());
	}

	private void validateBeforeWrite(Collection<ConfigOverride<?>> updates) {
		Set<String> changedPaths = updates.stream().map(u -> u.key().path()).collect(Collectors.toSet());
		// Validation sees the state as it would be after the write, not the current state.
		ConfigOverrides proposed = overridesStore.snapshot().with(updates);

		List<String> errors = validationErrors(proposed, updates, changedPaths,
				triggeredProductViews(changedPaths, proposed));
		if (errors.isEmpty()) {
			return;
		}

		if (isValidationDisabled()) {
			logger.warn("Config validation errors (bm.config.validation.disabled=true, proceeding anyway): {}",
					String.join("; ", errors));
		} else {
			throw new IllegalArgumentException(String.join("; ", errors));
		}
	}

	private List<String> validationErrors(ConfigOverrides snapshot, Collection<ConfigOverride<?>> updates,
			Set<String> changedPaths, Set<String> triggeredProducts) {
		ConfigKeyIndex index = ConfigKeyIndex.get();
		List<String> errors = new ArrayList<>();
		updates.forEach(update -> update.validate().ifPresent(errors::add));
		// The product-less view is always cross-validated; product views only when triggered.
		errors.addAll(index.crossValidate(snapshot.view(), changedPaths));
		for (String product : triggeredProducts) {
			index.crossValidate(snapshot.view(product), changedPaths)
					.forEach(error -> errors.add("[" + product + "] " + error));
		}
		return errors;
	}

	/**
	 * Product views worth re-validating for the supplied update batch: products
	 * that have an override on a PRODUCT-scoped key of a cross validator which
	 * also depends on one of the changed paths.
	 */
	private Set<String> triggeredProductViews(Set<String> changedPaths, ConfigOverrides proposed) {
		// Example: a validator over a changed path and a PRODUCT-scoped key K contributes K. Every
		// product with an override on K is then re-validated.
		Set<String> productKeyPaths = ConfigKeyIndex.get().crossValidators().stream()
				.filter(v -> v.keys().stream().anyMatch(k -> changedPaths.contains(k.path())))
				.flatMap(v -> v.keys().stream())
				.filter(k -> k.scope() == ConfigKey.ConfigScope.PRODUCT)
				.map(ConfigKey::path)
				.collect(Collectors.toSet());
		HashSet<String> products = new HashSet<>();
		proposed.all().forEach(o -> {
			// A null product marks a product-less override, which the product-less view already
			// covers.
			if (o.product() != null && productKeyPaths.contains(o.key().path())) {
				products.add(o.product());
			}
		});
		return products;
	}

	public AutoCloseable addChangeListener(Consumer<Set<ConfigKey<?>>> listener) {
		changeListeners.add(listener);
		// Closing twice is harmless, because the second remove finds nothing.
		return () -> changeListeners.remove(listener);
	}

	/**
	 * Fires on every etcd watcher batch. Filters to keys whose override affects
	 * the view of the current product, then validates and notifies listeners
	 * on the update executor.
	 */
	private void onWatcherUpdate(List<ConfigOverride<?>> changedOverrides,
			ConfigOverrides nextConfig) {
		// Filtering runs on the watcher thread, while validation and listeners run on the
		// executor.
		Set<ConfigKey<?>> filteredChangedKeys = changedOverrides.stream()
				.filter(override -> nextConfig.affectsView(override, currentProduct))
				.map(ConfigOverride::key)
				.collect(Collectors.toSet());
		if (filteredChangedKeys.isEmpty()) {
			return;
		}
		// A single worker keeps the batches in order. Validation errors only log, so listeners
		// still fire.
		UPDATE_PROCESSOR_EXECUTOR.execute(() -> {
			List<String> errors = validateCurrentState();
			if (!errors.isEmpty()) {
				logger.warn("Config validation errors after etcd watcher update: {}", String.join("; ", errors));
			}
			changeListeners.forEach(listener -> {
				try {
					listener.accept(filteredChangedKeys);
				} catch (Throwable t) {
					logger.error("Change listener threw an exception", t);
				}
			});
		});
	}

	static boolean isValidationDisabled() {
		// Only "true" (any case) disables validation; unset or any other value keeps it on.
		return "true".equalsIgnoreCase(System.getProperty("bm.config.validation.disabled"));
	}
}
