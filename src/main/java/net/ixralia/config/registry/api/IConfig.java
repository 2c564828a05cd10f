package net.ixralia.config.registry.api;

import java.util.List;
import java.util.Map;

/**
 * The configuration registry's service: effective values, schema, override writes and validation.
 */
public interface IConfig {

	/** Effective values of the keys under {@code prefix} (all keys when null). */
	List<ConfigValueItem> getValues(String prefix);

	/** Schema entries of the keys under {@code prefix} (all keys when null), sorted by key. */
	List<ConfigSchemaItem> getSchema(String prefix);

	/** Sets (or, for a null value, unsets) the overrides at the given paths, all or none. */
	void patchOverrides(Map<String, String> values);

	/** Unsets every stored override under {@code prefix}. */
	void deleteOverrides(String prefix);

	/** The errors of the current state. */
	ConfigValidationResult validate();
}
