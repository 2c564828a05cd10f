package net.ixralia.config.registry.api;

/** A key path and its serialized value. */
public record ConfigValueItem(String key, String value) {
}
