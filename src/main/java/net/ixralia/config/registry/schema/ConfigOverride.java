package net.ixralia.config.registry.schema;

import java.util.Optional;

/**
 * One value <em>instance</em> held by the config registry — the piece the {@link ConfigKey} catalogue does not describe.
 *
 * <p>
 * A {@code ConfigOverride} binds a {@link ConfigKey} (the static shape: path, type, default, validation) to one target {@code product} and the value stored there. {@code null} product is the
 * unscoped global target, a non-null one the per-product target {@code …/<product>}; {@link #scopedPath()} composes the two. A {@code null} value means an <em>unset row</em>:
 * {@link #serializedValue()} is empty and validation is vacuous.
 *
 * @param <T> the Java type carried by the key this value is for
 */
@SuppressWarnings("unchecked")
public record ConfigOverride<T>(ConfigKey<T> key, String product, T value) {

	// Only the key is required. A null product means the global target, a null value means an
	// unset row, and the product is not checked against the key's scope.
	public ConfigOverride {
		if (key == null) {
			throw new IllegalArgumentException("key is required");
		}
	}

	/** Path of this entry: the product slice when a product is set, the global path else. */
	public String scopedPath() {
		return key.scopedPath(product);
	}

	/** True for an unset row (no value). */
	public boolean isUnset() {
		return value == null;
	}

	/** The raw wire string of {@link #value()}, or empty for an unset row. */
	public Optional<String> serializedValue() {
		return value == null ? Optional.empty() : Optional.of(key.type().serialize(value));
	}

	/** Same entry with a value parsed from its raw wire form. */
	public ConfigOverride<T> withRawValue(String raw) {
		// The new value comes entirely from the key type's parser; key and product are kept.
		return new ConfigOverride<>(key, product, key.type().parse(raw));
	}

	/** Same entry reduced to an unset row (drops the value, keeps the entry's structure). */
	public ConfigOverride<T> asUnset() {
		return new ConfigOverride<>(key, product, null);
	}

	/**
	 * The value as the Java type owned by {@code key}: {@code empty} for an unset row, else the value cast to {@code U}.
	 *
	 * @throws IllegalArgumentException when {@code key} is not the key this entry is for
	 */
	public <U> Optional<U> valueAs(ConfigKey<U> key) {
		// Checked by path equality, so a different ConfigKey instance with the same path is
		// accepted.
		if (!this.key.equals(key)) {
			throw new IllegalArgumentException("path '" + scopedPath() + "' does not belong to '" + key.path() + "'");
		}
		return Optional.ofNullable((U) value);
	}

	/** The key's declared invariant applied to the bound value; {@code empty} when it passes or is unset (vacuously). */
	public Optional<String> validate() {
		if (value == null || key.validator() == null) {
			return Optional.empty();
		}
		Optional<String> failure = key.validator().validate(value);
		// The message is prefixed with the scoped path, e.g. "Invalid value for
		// 'mail/smtp-port/acme': …".
		return failure.map(message -> "Invalid value for '" + scopedPath() + "': " + message);
	}
}
