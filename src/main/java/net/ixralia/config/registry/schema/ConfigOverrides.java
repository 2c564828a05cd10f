package net.ixralia.config.registry.schema;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * An immutable snapshot collection of {@link ConfigOverride} values, indexed by their target {@link ConfigOverride#scopedPath()}.
 */
public final class ConfigOverrides {

	/**
	 * Shared instance returned whenever a build ends with no entries.
	 */
	private static final ConfigOverrides EMPTY = new ConfigOverrides(Map.of());

	private final Map<String, ConfigOverride<?>> byScopedPath;

	private ConfigOverrides(Map<String, ConfigOverride<?>> byScopedPath) {
		this.byScopedPath = byScopedPath;
	}

	/** Collection of {@code overrides}, indexed by scoped path; a later entry at the same path wins. */
	public static ConfigOverrides of(Iterable<ConfigOverride<?>> overrides) {
		Map<String, ConfigOverride<?>> index = new HashMap<>();
		// A later entry at the same scoped path replaces an earlier one. Unset rows are kept here,
		// unlike in with().
		overrides.forEach(override -> index.put(override.scopedPath(), override));
		// Map.copyOf makes the snapshot immutable.
		return index.isEmpty() ? EMPTY : new ConfigOverrides(Map.copyOf(index));
	}

	/** Number of entries held (some may be unset rows). */
	public int size() {
		return byScopedPath.size();
	}

	/** The entry stored at {@code scopedPath}, or {@code empty} when absent. */
	public Optional<ConfigOverride<?>> at(String scopedPath) {
		return Optional.ofNullable(byScopedPath.get(scopedPath));
	}

	/** All entries, unset rows included ({@link ConfigOverride#isUnset()}). */
	public Stream<ConfigOverride<?>> all() {
		return byScopedPath.values().stream();
	}

	/** Entries satisfying {@code condition}. */
	public Stream<ConfigOverride<?>> matching(Predicate<ConfigOverride<?>> condition) {
		return all().filter(condition);
	}

	/** Entries at or beneath {@code prefix} on a {@code /} boundary. */
	public Stream<ConfigOverride<?>> underPrefix(String prefix) {
		return all().filter(override -> ConfigKeyIndex.matchesPrefix(override.scopedPath(), prefix));
	}

	/** Distinct products a {@code …/<product>} slice exists for, sorted. */
	public Set<String> products() {
		// The TreeSet keeps products sorted and drops duplicates.
		return all().map(ConfigOverride::product).filter(Objects::nonNull).collect(Collectors.toCollection(TreeSet::new));
	}

	// -- Global (unscoped) reads --------------------------------------

	/** The global value for {@code key}, or {@code empty} when not held. */
	public <T> Optional<T> override(ConfigKey<T> key) {
		return override(key, null);
	}

	// -- Reads ---------------------------------------------------------

	/** The value for {@code key} under {@code product}, falling back to the global value, or {@code empty} when not held. */
	public <T> Optional<T> override(ConfigKey<T> key, String product) {
		if (product != null && key.scope() == ConfigKey.ConfigScope.PRODUCT) {
			// Only a PRODUCT-scoped key has per-product slices; otherwise (or when no slice is
			// stored) the global value applies.
			ConfigOverride<?> found = byScopedPath.get(key.productPath(product));
			// A stored unset row at the product path returns empty here, without falling through
			// to the global value.
			if (found != null) {
				return found.valueAs(key);
			}
		}
		ConfigOverride<?> global = byScopedPath.get(key.globalPath());
		return global != null ? global.valueAs(key) : Optional.empty();
	}

	/** Global read view: stored values where present, declared default otherwise. */
	public EffectiveConfig view() {
		return view(null);
	}

	/** Read view for {@code product}, or global-only when {@code product} is {@code null}. */
	public EffectiveConfig view(String product) {
		return new EffectiveConfig() {
			@Override
			public <T> T value(ConfigKey<T> key) {
				// Evaluated on each call against this immutable snapshot. Optional keys can return
				// null.
				return override(key, product).orElseGet(key::effectiveDefault);
			}
		};
	}

	/** A collection with {@code changed} applied (unset rows remove their path). */
	public ConfigOverrides with(Iterable<ConfigOverride<?>> changed) {
		Map<String, ConfigOverride<?>> index = new HashMap<>(byScopedPath);
		for (ConfigOverride<?> changedOverride : changed) {
			// Unset rows remove their path rather than being stored, so with() never adds unset
			// rows. Ones already held from of() stay.
			if (changedOverride.isUnset()) {
				index.remove(changedOverride.scopedPath());
			} else {
				index.put(changedOverride.scopedPath(), changedOverride);
			}
		}
		// Returns the shared EMPTY when nothing is left.
		return index.isEmpty() ? EMPTY : new ConfigOverrides(Map.copyOf(index));
	}

	/**
	 * Whether the {@code changed} override alters {@code product}'s {@link #view(String) view}: non-PRODUCT keys always do; a product-targeted override only for that product; a global override
	 * when {@code product} is null or nothing overrides the key at {@code product}.
	 */
	public boolean affectsView(ConfigOverride<?> changed, String product) {
		// Only PRODUCT keys have per-product views, so any other key's change reaches every view.
		if (changed.key().scope() != ConfigKey.ConfigScope.PRODUCT) {
			return true;
		}
		if (changed.product() != null) {
			return changed.product().equals(product);
		}
		// A global change reaches a product view only when no slice for that product is held;
		// otherwise the slice shadows it.
		return product == null || at(changed.key().productPath(product)).isEmpty();
	}

	/**
	 * The whole collection in consumption shape: {@code path -> (target -> wire value)}, targets sorted. The global target is keyed {@code "global"}. Throws on an unset row.
	 */
	public Map<String, Map<String, String>> byKey() {
		Map<String, Map<String, String>> byKey = new HashMap<>();
		for (ConfigOverride<?> override : byScopedPath.values()) {
			// Targets are sorted by the inner TreeMap; the outer map has no order. An unset row
			// makes orElseThrow throw NoSuchElementException.
			byKey.computeIfAbsent(override.key().path(), path -> new TreeMap<>()).put(
					override.product() == null ? "global" : override.product(),
					override.serializedValue().orElseThrow());
		}
		return byKey;
	}

	/** Resolved read view: stored values where present, declared defaults otherwise. */
	@FunctionalInterface
	public interface EffectiveConfig {
		/** Effective value for {@code key}. */
		<T> T value(ConfigKey<T> key);
	}
}
