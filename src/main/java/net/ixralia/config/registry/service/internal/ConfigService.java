/*
 * Serves reads and writes of configuration overrides held by a ConfigRegistry, with keys described
 * by the ConfigKeyIndex. Reads take a registry snapshot and list only non-BOOTSTRAP keys matching
 * an optional prefix. Writes first require a domain-global security context, then check every
 * entry before touching the registry. Registry IllegalArgumentExceptions become BAD_REQUEST
 * faults.
 */
package net.ixralia.config.registry.service.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.ixralia.config.registry.ConfigRegistry;
import net.ixralia.config.registry.api.ConfigSchemaItem;
import net.ixralia.config.registry.api.ConfigValidationResult;
import net.ixralia.config.registry.api.ConfigValueItem;
import net.ixralia.config.registry.api.IConfig;
import net.ixralia.config.registry.schema.ConfigKey;
import net.ixralia.config.registry.schema.ConfigKeyIndex;
import net.ixralia.config.registry.schema.ConfigOverride;
import net.ixralia.config.registry.schema.ConfigOverrides;
import net.ixralia.core.api.fault.ErrorCode;
import net.ixralia.core.api.fault.ServerFault;
import net.ixralia.core.rest.BmContext;

public class ConfigService implements IConfig {

	/**
	 * Used only by requireAdmin.
	 */
	private final BmContext context;
	private final ConfigRegistry registry;

	public ConfigService(BmContext context, ConfigRegistry registry) {
		this.context = context;
		this.registry = registry;
	}

	@Override
	public List<ConfigValueItem> getValues(String prefix) {
		// Both loops below read this one overrides object, so named values and scoped entries come
		// from the same state.
		ConfigOverrides overrides = registry.snapshot();
		ConfigOverrides.EffectiveConfig effective = overrides.view();

		// The TreeMap sorts output by path. Scoped entries are put after named keys, so a scoped
		// path equal to a key path would replace that value.
		Map<String, String> result = new TreeMap<>();

		// Named keys: serialize the effective value of every accessible key.
		for (ConfigKey<?> k : accessibleKeysFromPrefix(prefix)) {
			// Keys with no serialized effective value are left out of the result.
			k.serializedEffective(effective).ifPresent(v -> result.put(k.path(), v));
		}

		// Product-scoped overrides under the prefix: report the raw override value
		// under its scoped path.
		overrides.underPrefix(prefix) //
				.filter(e -> e.product() != null).forEach(e -> result.put(e.scopedPath(), e.serializedValue().orElseThrow()));

		return result.entrySet().stream().map(e -> new ConfigValueItem(e.getKey(), e.getValue())).toList();
	}

	@Override
	public List<ConfigSchemaItem> getSchema(String prefix) {
		// Maps a key path to that key's override attributes. toSchemaItem reads it for each key.
		Map<String, Map<String, String>> byKey = registry.snapshot().byKey();
		return accessibleKeysFromPrefix(prefix).stream() //
				.map(k -> toSchemaItem(k, byKey)) //
				.sorted(Comparator.comparing(ConfigSchemaItem::key)) //
				.toList();
	}

	@Override
	public void patchOverrides(Map<String, String> values) {
		// This check runs before the empty check, so a non-admin caller gets PERMISSION_DENIED
		// even for an empty map.
		requireAdmin();
		if (values == null || values.isEmpty()) {
			return;
		}

		// Every bad entry is collected so one fault reports them all. For example, two unknown
		// keys a and b give "a: no config key found; b: no config key found".
		List<String> errors = new ArrayList<>();
		List<ConfigOverride<?>> newOverrides = new ArrayList<>();
		for (var e : values.entrySet()) {
			Optional<ConfigOverride<?>> resolved = ConfigKeyIndex.get().resolve(e.getKey());
			if (resolved.isEmpty()) {
				errors.add(e.getKey() + ": no config key found");
				continue;
			}
			ConfigOverride<?> override = resolved.get();
			if (e.getValue() == null) {
				// null value: the override is applied without a value.
				newOverrides.add(override);
				continue;
			}
			try {
				newOverrides.add(override.withRawValue(e.getValue()));
			} catch (IllegalArgumentException ex) {
				errors.add(e.getKey() + ": " + ex.getMessage());
			}

		}
		// If any entry failed, nothing is applied. Otherwise the registry gets the whole list in a
		// single apply call.
		if (!errors.isEmpty()) {
			throw new ServerFault(String.join("; ", errors), ErrorCode.BAD_REQUEST);
		}

		try {
			// The registry may still reject the batch as a whole, which is reported as
			// BAD_REQUEST.
			registry.apply(newOverrides);
		} catch (IllegalArgumentException ex) {
			throw new ServerFault(ex.getMessage(), ErrorCode.BAD_REQUEST);
		}
	}

	@Override
	public void deleteOverrides(String prefix) {
		requireAdmin();
		try {
			registry.deleteByPrefix(prefix);
		} catch (IllegalArgumentException ex) {
			throw new ServerFault(ex.getMessage(), ErrorCode.BAD_REQUEST);
		}
	}

	@Override
	public ConfigValidationResult validate() {
		// No admin check here, so any caller can ask for validation.
		return new ConfigValidationResult(registry.validateCurrentState());
	}

	private Collection<ConfigKey<?>> accessibleKeysFromPrefix(String prefix) {
		// A null prefix selects every key.
		Collection<ConfigKey<?>> keys = prefix != null ? //
				ConfigKeyIndex.get().withPrefix(prefix)
				: ConfigKeyIndex.get().all();
		return keys.stream() //
				.filter(k -> k.scope() != ConfigKey.ConfigScope.BOOTSTRAP) //
				.toList();
	}

	private <T> ConfigSchemaItem toSchemaItem(ConfigKey<T> k, Map<String, Map<String, String>> overrideAttrs) {
		// Render validators on the dedicated field only when at least one is
		// declared; absence stays as null (no empty list on the wire).
		List<String> validators = ConfigKeyIndex.get().validatorDescriptions(k);
		// An empty list is sent as null.
		List<String> validatorsField = validators.isEmpty() ? null : validators;
		// Per-key attributes from registered overrides.
		Map<String, String> attrs = overrideAttrs.get(k.path());

		// The optional flag is either TRUE or null, never FALSE. The computed description is set
		// only for computed keys, and attrs is null when missing or empty.
		return new ConfigSchemaItem(k.path(), k.type().toString(), k.serializedStaticDefault(),
				k.isOptional() ? Boolean.TRUE : null, k.scope().name(),
				k.isComputed() ? k.computedDescription() : null,
				(attrs != null && !attrs.isEmpty()) ? attrs : null,
				k.description(),
				validatorsField,
				k.legacyKey(),
				k.legacyFile() != null ? k.legacyFile().toString() : null,
				k.deprecatedSince());
	}

	private void requireAdmin() {
		// Only a domain-global security context passes.
		if (!context.getSecurityContext().isDomainGlobal()) {
			throw new ServerFault("systemManagement role required", ErrorCode.PERMISSION_DENIED);
		}
	}
}
