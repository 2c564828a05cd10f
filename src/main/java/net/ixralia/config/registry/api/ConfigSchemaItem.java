package net.ixralia.config.registry.api;

import java.util.List;
import java.util.Map;

/**
 * One key's schema entry; {@code overrides} maps each stored target ({@code global} or a product)
 * to its serialized value.
 */
public record ConfigSchemaItem(String key, String type, String defaultValue, Boolean optional, String scope,
		String computed, Map<String, String> overrides, String description, List<String> validator,
		String legacyKey, String legacyFile, String deprecated) {
}
