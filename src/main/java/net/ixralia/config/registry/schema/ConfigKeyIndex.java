package net.ixralia.config.registry.schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Index of all registered {@link ConfigKey} definitions, keyed by path.
 *
 * <p>
 * All mutable state lives in concurrent collections; the index holds only immutable declarations.
 */
public final class ConfigKeyIndex {

	/**
	 * One process-wide index. Nothing is ever removed from it.
	 */
	private static final ConfigKeyIndex INSTANCE = new ConfigKeyIndex();

	/** Canonical path → key. */
	private final ConcurrentHashMap<String, ConfigKey<?>> byPath = new ConcurrentHashMap<>();

	/** Pre-migration key → key, for resolving legacy config sources. */
	private final ConcurrentHashMap<String, ConfigKey<?>> legacyKeys = new ConcurrentHashMap<>();

	private final CopyOnWriteArrayList<ConfigCrossValidator> crossValidators = new CopyOnWriteArrayList<>();

	private ConfigKeyIndex() {
		// singleton
	}

	public static ConfigKeyIndex get() {
		return INSTANCE;
	}

	/**
	 * Records a key definition into the index (path + legacy key). Rejects duplicates before any mutation, so a failed registration leaves the index unchanged: two keys with the same path, two
	 * with the same {@code legacyKey}, and a key whose path or {@code legacyKey} collides with an existing key's legacy key or path. A key's {@code legacyKey} equal to its own path is allowed —
	 * {@code resolve} checks the canonical path first.
	 */
	public void register(ConfigKey<?> key) {
		if (key == null) {
			throw new IllegalArgumentException("descriptor is required");
		}
		String path = key.path();
		String legacy = key.legacyKey();
		if (byPath.containsKey(path)) {
			throw new IllegalStateException("Duplicate config path: " + path);
		}
		if (legacyKeys.containsKey(path)) {
			throw new IllegalStateException("Config path '" + path + "' conflicts with an existing legacy key");
		}
		// A legacyKey equal to the key's own path skips the conflict checks but is still recorded
		// in legacyKeys.
		if (legacy != null && !legacy.equals(path)) {
			if (byPath.containsKey(legacy)) {
				throw new IllegalStateException("Legacy key '" + legacy + "' conflicts with an existing config path");
			}
			if (legacyKeys.containsKey(legacy)) {
				throw new IllegalStateException("Duplicate legacy key: " + legacy);
			}
		}
		byPath.put(path, key);
		if (legacy != null) {
			legacyKeys.put(legacy, key);
		}
	}

	/**
	 * Resolves a path — canonical or legacy — to its catalogue key.
	 *
	 * @throws IllegalArgumentException if unknown
	 */
	public ConfigKey<?> find(String path) {
		return resolve(path) //
				.map(ConfigOverride::key) //
				.orElseThrow(() -> new IllegalArgumentException("No config key found for: " + path));
	}

	/**
	 * Resolves a requested path to the unset {@link ConfigOverride} it designates. Lookup order: exact canonical path, then legacy key, then {@code <key>/global} and
	 * {@code <product-key>/<product>}. Returns empty when no key matches; a scoped path resolves even when nothing is stored there yet.
	 */
	public Optional<ConfigOverride<?>> resolve(String path) {
		// The canonical path is checked first, so a self-aliased legacy key resolves to its own
		// entry.
		ConfigKey<?> key = byPath.get(path);
		if (key != null) {
			return Optional.of(key.unset());
		}
		key = legacyKeys.get(path);
		if (key != null) {
			return Optional.of(key.unset());
		}
		// A scoped path: {@code <key>/global} (the instance-wide target) or {@code <product-key>/<product>}.
		int slash = path.lastIndexOf('/');
		// Rejects a slash in first or last position, so neither the base nor the qualifier can be
		// empty.
		if (slash > 0 && slash < path.length() - 1) {
			ConfigKey<?> base = byPath.get(path.substring(0, slash));
			String qualifier = path.substring(slash + 1);
			if (base != null) {
				if (qualifier.equals("global")) {
					return Optional.of(base.unset());
				}
				if (base.scope() == ConfigKey.ConfigScope.PRODUCT) {
					// A product override lives under {@code …/<product>} (see productPath).
					return Optional.of(base.unset(qualifier));
				}
			}
		}
		return Optional.empty();
	}

	/** All registered keys (canonical paths). Unmodifiable live view. */
	public Collection<ConfigKey<?>> all() {
		// Live: later registrations show through this view.
		return Collections.unmodifiableCollection(byPath.values());
	}

	/** All registered keys whose path starts with {@code prefix} (or equals it). */
	public Collection<ConfigKey<?>> withPrefix(String prefix) {
		// A snapshot list, unlike all().
		return byPath.values().stream() //
				.filter(key -> matchesPrefix(key.path(), prefix)) //
				.toList();
	}

	/**
	 * True when {@code path} is at or beneath {@code prefix}, on a {@code /} boundary; a null prefix matches everything.
	 */
	public static boolean matchesPrefix(String path, String prefix) {
		// The prefix "mail" matches "mail" and "mail/port" but not "mailbox".
		return prefix == null || path.equals(prefix) || path.startsWith(prefix + "/");
	}

	public void registerCrossValidator(ConfigCrossValidator validator) {
		// No duplicate check: adding the same validator twice makes it run, and report, twice.
		crossValidators.add(validator);
	}

	public List<ConfigCrossValidator> crossValidators() {
		return Collections.unmodifiableList(crossValidators);
	}

	/**
	 * All validation rules attached to {@code key}: its own {@link ConfigValidator} (when present) followed by every cross-key invariant it participates in (its {@link ConfigCrossValidator#keys()}
	 * contains it).
	 */
	public List<String> validatorDescriptions(ConfigKey<?> key) {
		List<String> rules = new ArrayList<>();
		if (key.validator() != null) {
			rules.add(key.validator().description());
		}
		crossValidators.stream() //
				.filter(cross -> cross.keys().contains(key)) //
				.forEach(cross -> rules.add(cross.description()));
		return rules;
	}

	/**
	 * Runs cross-key invariants against an effective configuration and returns the broken ones. When {@code paths} is non-null, only invariants whose keys intersect it are evaluated.
	 */
	public List<String> crossValidate(ConfigOverrides.EffectiveConfig config, Set<String> paths) {
		List<String> failures = new ArrayList<>();
		for (ConfigCrossValidator validator : crossValidators) {
			// Matches against canonical key paths only. A scoped path such as "…/acme" in paths
			// selects no invariant, and a null paths runs them all.
			if (paths != null && !validator.keys().stream().anyMatch(key -> paths.contains(key.path()))) {
				continue;
			}
			validator.validate(config).ifPresent(failures::add);
		}
		return failures;
	}
}
