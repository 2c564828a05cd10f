/*
 * Builds cross-key invariants as anonymous ConfigCrossValidator objects through four static
 * factories. Each factory computes its key list and description string once and captures them.
 * Afterwards, validate reads each key's value from the supplied EffectiveConfig. It returns an
 * empty Optional when the rule holds, or "Cross-validation failed: " followed by the description
 * otherwise. The factories share no state and need no call order.
 */
package net.ixralia.config.registry.schema;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Expresses an invariant linking several {@link ConfigKey}s.
 *
 * <p>
 * Per-key {@link ConfigValidator}s only see one key's value; cross-key rules (e.g. two paths that must not share a value, or a key that must be greater than another) live here. Registered on
 * {@link ConfigKeyIndex}, run against the {@link ConfigOverrides.EffectiveConfig}.
 */
public interface ConfigCrossValidator {

	/** The keys this invariant links. */
	List<ConfigKey<?>> keys();

	/** A human-readable summary of the invariant. */
	String description();

	/** Empty when the invariant holds, the failure message otherwise. */
	Optional<String> validate(ConfigOverrides.EffectiveConfig config);

	@SafeVarargs
	static <T> ConfigCrossValidator mustDiffer(ConfigKey<T>... keys) {
		List<ConfigKey<?>> keyList = Arrays.asList(keys);
		// The description lists paths in argument order, for example mustDiffer(a/x, b/y), so it
		// reads the same way the keys were passed.
		String description = "mustDiffer(" + keyList.stream().map(ConfigKey::path).collect(Collectors.joining(", "))
				+ ")";

		return new ConfigCrossValidator() {
			@Override
			public List<ConfigKey<?>> keys() {
				return keyList;
			}

			@Override
			public String description() {
				return description;
			}

			@Override
			public Optional<String> validate(ConfigOverrides.EffectiveConfig config) {
				// A set collapses equal values, so any repeat lowers the count below the key
				// count. For example, 8080, 8080 and 9090 give 2 against 3 and fail. Passing the
				// same key twice therefore always fails, and passing no keys gives 0 == 0, which
				// passes.
				long uniqueCount = keyList.stream().map(key -> config.value(key)).collect(Collectors.toSet()).size();
				if (uniqueCount == keyList.size()) {
					return Optional.empty();
				}
				return Optional.of("Cross-validation failed: " + description);
			}
		};
	}

	static <T extends Comparable<T>> ConfigCrossValidator mustBeGreater(ConfigKey<T> larger, ConfigKey<T> smaller,
			boolean strict) {
		// The argument order carries the meaning: the first key is the one that must be larger.
		List<ConfigKey<?>> keyList = List.of(larger, smaller);
		String description = larger.path() + (strict ? " > " : " >= ") + smaller.path();

		return new ConfigCrossValidator() {
			@Override
			public List<ConfigKey<?>> keys() {
				return keyList;
			}

			@Override
			public String description() {
				return description;
			}

			@Override
			public Optional<String> validate(ConfigOverrides.EffectiveConfig config) {
				// Comparing smaller against larger means a negative result is the passing case.
				// Smaller 5 and larger 10 give cmp < 0 and pass in both modes, while equal values
				// pass only when strict is false.
				int cmp = config.value(smaller).compareTo(config.value(larger));
				boolean ok = strict ? cmp < 0 : cmp <= 0;
				return ok ? Optional.empty() : Optional.of("Cross-validation failed: " + description);
			}
		};
	}

	static ConfigCrossValidator mustBeSetOrUnsetTogether(ConfigKey<?>... keys) {
		List<ConfigKey<?>> keyList = Arrays.asList(keys);
		String description = "mustBeSetOrUnsetTogether("
				+ keyList.stream().map(ConfigKey::path).collect(Collectors.joining(", ")) + ")";

		return new ConfigCrossValidator() {
			@Override
			public List<ConfigKey<?>> keys() {
				return keyList;
			}

			@Override
			public String description() {
				return description;
			}

			@Override
			public Optional<String> validate(ConfigOverrides.EffectiveConfig config) {
				// Only the count of non-null values matters, not the values themselves. With three
				// keys, a count of 0 or 3 passes, and 1 or 2 fails.
				long present = keyList.stream().filter(key -> config.value(key) != null).count();
				if (present == 0 || present == keyList.size()) {
					return Optional.empty();
				}
				return Optional.of("Cross-validation failed: " + description);
			}
		};
	}

	static ConfigCrossValidator mutuallyExclusive(ConfigKey<Boolean> a, ConfigKey<Boolean> b) {
		List<ConfigKey<?>> keyList = List.of(a, b);
		String description = "mutuallyExclusive(" + a.path() + ", " + b.path() + ")";

		return new ConfigCrossValidator() {
			@Override
			public List<ConfigKey<?>> keys() {
				return keyList;
			}

			@Override
			public String description() {
				return description;
			}

			@Override
			public Optional<String> validate(ConfigOverrides.EffectiveConfig config) {
				boolean aOn = config.value(a);
				boolean bOn = config.value(b);
				// The rule fails only when both flags are true; true with false, or both false,
				// passes.
				if (!aOn || !bOn) {
					return Optional.empty();
				}
				return Optional.of("Cross-validation failed: " + description);
			}
		};
	}
}
