package net.ixralia.config.registry.schema;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * The static definition (catalogue entry) of one typed config parameter.
 *
 * <p>
 * A ConfigKey owns no value: it is an immutable declaration of <em>what</em> a key is — its hierarchical {@code path}, {@link ConfigType}, static default, validation and metadata. The <em>current
 * value(s)</em> live in {@link ConfigOverrides} (one entry per scope: the unscoped global path or a scoped {@code …/<product>}).
 *
 * @param <T> the Java type carried by this key
 */
public final class ConfigKey<T> {

	/**
	 * Only PRODUCT is looked up under per-product slices, by ConfigOverrides.override and
	 * ConfigKeyIndex.resolve. GLOBAL and BOOTSTRAP keys are read from the global path alone.
	 */
	public enum ConfigScope {
		/** Instance-wide key. */
		GLOBAL,
		/**
		 * A product key: besides its global value, it can be overridden per product at {@code productPath(product)}.
		 */
		PRODUCT,
		BOOTSTRAP
	}

	private static final System.Logger logger = System.getLogger(ConfigKey.class.getName());

	/**
	 * Each segment starts with a lowercase letter and has hyphen-joined lowercase alphanumeric
	 * parts. "mail/smtp-port" matches; "Mail/port", "a//b", "a-", "-a" and a leading or trailing
	 * '/' do not. The product suffix added by productPath is not checked here.
	 */
	private static final Pattern PATH_PATTERN = Pattern
			.compile("[a-z][a-z0-9]*(-[a-z0-9]+)*(/[a-z][a-z0-9]*(-[a-z0-9]+)*)*");

	private final String path;
	private final ConfigType<T> type;
	private final T staticDefault;
	private final String description;
	private final ConfigScope scope;
	private final ConfigValidator<T> validator;
	private final String legacyKey;
	private final Path legacyFile;
	private final String deprecatedSince;
	/**
	 * Resolved default: the computed supplier's result, evaluated once at build time, or {@link #staticDefault} as fallback. Null only for an optional key.
	 */
	private final T effectiveDefault;
	/**
	 * Human-readable recipe of a computed default; non-null exactly when the default is computed.
	 */
	private final String computedDescription;
	/**
	 * True for an absence-semantic ("present or absent") key: it declares neither a static nor a computed default, so its {@link #effectiveDefault} is {@code null}.
	 */
	private final boolean optional;

	/**
	 * True for a <em>legacy flag file</em>: a BOOLEAN key whose legacy artifact is the file named by {@link #legacyFile}, a plain existence marker rather than a 'key = value' line. Mutually exclusive
	 * with {@link #legacyKey} and {@link #optional}.
	 */
	private final boolean legacyFlagFile;

	/**
	 * Every check runs before any field is assigned, so a rejected definition throws and no key
	 * exists. The path is checked first so later messages can quote it.
	 */
	private ConfigKey(String path, ConfigType<T> type, T staticDefault, String description, ConfigScope scope,
			ConfigValidator<T> validator, String legacyKey, Path legacyFile, String deprecatedSince,
			Supplier<T> computedDefaultSupplier, String computedDefaultDescription, boolean optional,
			boolean legacyFlagFile) {
		if (path == null) {
			throw new IllegalArgumentException("path is required");
		}
		if (!PATH_PATTERN.matcher(path).matches()) {
			throw new IllegalArgumentException(
					"Invalid config path '" + path + "': segments must be kebab-case, separated by '/'");
		}
		if (type == null) {
			throw new IllegalArgumentException("type is required");
		}
		if (optional && staticDefault != null) {
			throw new IllegalArgumentException(
					"optional key '" + path + "' must not declare a staticDefault");
		}
		if (optional && computedDefaultSupplier != null) {
			throw new IllegalArgumentException(
					"optional key '" + path + "' must not declare a computedDefault");
		}
		// A computed key still needs a staticDefault unless optional: it is the fallback when the
		// supplier returns null or throws.
		if (!optional && staticDefault == null) {
			throw new IllegalArgumentException("staticDefault is required for non-optional keys");
		}
		if (description == null) {
			throw new IllegalArgumentException("description is required");
		}
		if (scope == null) {
			throw new IllegalArgumentException("scope is required for '" + path + "'");
		}
		// The supplier and its description must come together, because isComputed() reads only
		// computedDescription.
		if (computedDefaultSupplier != null
				&& (computedDefaultDescription == null || computedDefaultDescription.isBlank())) {
			throw new IllegalArgumentException(
					"computedDefault for '" + path + "' requires a non-blank schema description");
		}
		if (computedDefaultSupplier == null && computedDefaultDescription != null) {
			throw new IllegalArgumentException(
					"computedDefault description set for '" + path + "' without a supplier");
		}
		// Compared by reference, so the type must be the ConfigType.BOOLEAN instance itself.
		if (legacyFlagFile && type != ConfigType.BOOLEAN) {
			throw new IllegalArgumentException("legacy flag file key '" + path + "' must be of type BOOLEAN");
		}
		if (legacyFlagFile && legacyFile == null) {
			throw new IllegalArgumentException("legacy flag file key '" + path + "' requires a legacyFile");
		}
		if (legacyFlagFile && legacyKey != null) {
			throw new IllegalArgumentException("legacy flag file key '" + path + "' must not declare a legacyKey "
					+ "(its legacy artifact is a plain existence marker, not a 'key = value' line)");
		}
		if (legacyFlagFile && optional) {
			throw new IllegalArgumentException("legacy flag file key '" + path + "' must not be optional");
		}
		this.path = path;
		this.type = type;
		this.staticDefault = staticDefault;
		this.description = description;
		this.scope = scope;
		this.validator = validator;
		this.legacyKey = legacyKey;
		this.legacyFile = legacyFile;
		this.deprecatedSince = deprecatedSince;
		this.computedDescription = computedDefaultDescription;
		this.optional = optional;
		this.legacyFlagFile = legacyFlagFile;
		// Resolve once: an optional key carries no default (null), a computed key evaluates its
		// supplier once, a static key falls back to staticDefault.
		this.effectiveDefault = computedDefaultSupplier == null ? staticDefault
				: evaluate(path, computedDefaultSupplier, staticDefault);
	}

	/**
	 * Runs the supplier exactly once, during construction. A null result or a RuntimeException is
	 * logged and replaced by staticDefault. An Error is not caught and fails build().
	 */
	private static <T> T evaluate(String path, Supplier<T> supplier, T staticDefault) {
		try {
			T value = supplier.get();
			if (value != null) {
				return value;
			}
			logger.log(System.Logger.Level.WARNING,
					"Computed default for '" + path + "' returned null, falling back to '" + staticDefault + "'");
		} catch (RuntimeException e) {
			logger.log(System.Logger.Level.WARNING,
					"Computed default for '" + path + "' failed, falling back to '" + staticDefault + "'", e);
		}
		return staticDefault;
	}

	public String path() {
		return path;
	}

	public ConfigType<T> type() {
		return type;
	}

	/** Fallback value: the computed supplier evaluated once, or the static default. Not null for non-optional keys. */
	public T effectiveDefault() {
		return effectiveDefault;
	}

	/** Literal constant default; staticDefault() == effectiveDefault() when not computed. */
	public T staticDefault() {
		return staticDefault;
	}

	/** True for an "present or absent" value (an {@code Optional} property): unset == null. */
	public boolean isOptional() {
		return optional;
	}

	/**
	 * True for a legacy flag file key (see the field doc).
	 */
	public boolean isLegacyFlagFile() {
		return legacyFlagFile;
	}

	/** True if the default is computed at runtime rather than a constant. */
	public boolean isComputed() {
		return computedDescription != null;
	}

	/**
	 * Recipe of a computed default, or null when {@link #isComputed()} is false.
	 */
	public String computedDescription() {
		return computedDescription;
	}

	public String description() {
		return description;
	}

	public ConfigScope scope() {
		return scope;
	}

	public ConfigValidator<T> validator() {
		return validator;
	}

	public String legacyKey() {
		return legacyKey;
	}

	/**
	 * On-disk legacy location, or null when the key has none.
	 */
	public Path legacyFile() {
		return legacyFile;
	}

	/**
	 * Free-form version string at which the key was deprecated; it is not used for parsing or comparison.
	 */
	public String deprecatedSince() {
		return deprecatedSince;
	}

	/**
	 * Identity is the path alone: two keys with the same path but different types or defaults are
	 * equal. ConfigKeyIndex lookups and cross-validator keys().contains rely on this.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof ConfigKey<?> other))
			return false;
		return Objects.equals(path, other.path);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(path);
	}

	@Override
	public String toString() {
		return "ConfigKey[path=" + path + ", type=" + type + "]";
	}

	/**
	 * Raw string image of this key's static default. Null for an {@link #isOptional()} key.
	 */
	public String serializedStaticDefault() {
		// Non-optional keys always have a non-null staticDefault, checked in the constructor, so
		// serialize never sees null here.
		return optional ? null : type.serialize(staticDefault);
	}

	/**
	 * The effective current value read from an {@link ConfigOverrides.EffectiveConfig}, serialized to its raw string: {@code Optional.empty()} when the value is null — so a
	 * {@code present-or-absent} key stays <em>absent</em> rather than gaining a synthetic value.
	 */
	public Optional<String> serializedEffective(ConfigOverrides.EffectiveConfig config) {
		T value = config.value(this);
		return value == null ? Optional.empty() : Optional.of(type.serialize(value));
	}

	// ── Paths and override refs ────────────────────────────────────────

	/** Unscoped path: the key's own path — carries the instance-wide override. */
	public String globalPath() {
		return path;
	}

	/** Per-product path {@code …/<product>} — carries the per-product override. */
	public String productPath(String product) {
		// The product is appended unchecked. For example, "mail/smtp-port" and "acme" give
		// "mail/smtp-port/acme".
		return path + "/" + product;
	}

	/**
	 * The path carrying a scoped key's resolved value: {@link #productPath} for a product override, {@link #globalPath} otherwise.
	 */
	public String scopedPath(String product) {
		return product == null ? globalPath() : productPath(product);
	}

	/**
	 * Instance-wide override instance for this key (target {@link #globalPath()}).
	 */
	public ConfigOverride<T> withValue(T value) {
		// A null value here yields an unset row, the same as unset().
		return new ConfigOverride<>(this, null, value);
	}

	/** Per-product override instance for this key (target {@code …/<product>}). */
	public ConfigOverride<T> withValue(String product, T value) {
		return new ConfigOverride<>(this, product, value);
	}

	/** Unset-row instance on the global path. */
	public ConfigOverride<T> unset() {
		return new ConfigOverride<>(this, null, null);
	}

	/** Unset-row instance on {@code …/<product>}. */
	public ConfigOverride<T> unset(String product) {
		return new ConfigOverride<>(this, product, null);
	}

	/** Fluent builder. Required: path, description, type, scope, and a default unless the key is optional. */
	public static UnboundBuilder builder() {
		return new UnboundBuilder();
	}

	/**
	 * First stage: path and description can be set before the value type is fixed.
	 */
	public static final class UnboundBuilder {
		private String path;
		private String description;

		private UnboundBuilder() {
			// Builder instances are created through ConfigKey.builder().
		}

		public UnboundBuilder path(String path) {
			this.path = path;
			return this;
		}

		public UnboundBuilder description(String description) {
			this.description = description;
			return this;
		}

		/**
		 * Fixes the value type.
		 */
		public <T> Builder<T> type(ConfigType<T> type) {
			return new Builder<>(this, type);
		}
	}

	public static final class Builder<T> {
		private final UnboundBuilder base;
		private final ConfigType<T> type;
		private T staticDefault;
		private String description;
		private ConfigScope scope;
		private ConfigValidator<T> validator;
		private String legacyKey;
		private Path legacyFile;
		private String deprecatedSince;
		private Supplier<T> computedDefaultSupplier;
		private String computedDefaultDescription;
		private boolean optional;
		private boolean legacyFlagFile;

		/**
		 * The description is copied now, so a later UnboundBuilder.description call does not reach
		 * this builder. The path is read from base only at build(), so it still follows later
		 * changes.
		 */
		private Builder(UnboundBuilder base, ConfigType<T> type) {
			this.base = base;
			this.type = type;
			// Inherit the description set at UnboundBuilder level when present; .description()
			// still overrides it.
			this.description = base.description;
		}

		public Builder<T> description(String description) {
			this.description = description;
			return this;
		}

		public Builder<T> staticDefault(T value) {
			this.staticDefault = value;
			return this;
		}

		public Builder<T> scope(ConfigScope scope) {
			this.scope = scope;
			return this;
		}

		public Builder<T> validator(ConfigValidator<T> validator) {
			this.validator = validator;
			return this;
		}

		/**
		 * Pre-migration key read from legacy configuration sources.
		 */
		public Builder<T> legacyKey(String legacyKey) {
			this.legacyKey = legacyKey;
			return this;
		}

		/**
		 * Pre-migration on-disk location.
		 */
		public Builder<T> legacyFile(Path legacyFile) {
			this.legacyFile = legacyFile;
			return this;
		}

		public Builder<T> deprecatedSince(String version) {
			this.deprecatedSince = version;
			return this;
		}

		/**
		 * The default is computed once at build time by {@code supplier}, falling back to the static default. {@code description} is REQUIRED and describes how the value is computed.
		 */
		public Builder<T> computedDefault(String description, Supplier<T> supplier) {
			// A description with a null supplier is rejected at build(), as is a supplier with a
			// blank description.
			this.computedDefaultDescription = description;
			this.computedDefaultSupplier = supplier;
			return this;
		}

		/**
		 * Makes this an absence-semantic key (see {@link #optional}); incompatible with a static or computed default.
		 */
		public Builder<T> optional() {
			this.optional = true;
			return this;
		}

		/**
		 * Makes this a legacy flag file (see {@link #legacyFlagFile}). Requires a BOOLEAN type and a legacy file; incompatible with {@link #optional()}.
		 */
		public Builder<T> legacyFlagFile() {
			this.legacyFlagFile = true;
			return this;
		}

		public ConfigKey<T> build() {
			// All validation happens in the constructor. Each build() call re-runs the
			// computed-default supplier.
			return new ConfigKey<>(base.path, type, staticDefault, description, scope, validator, legacyKey, legacyFile,
					deprecatedSince, computedDefaultSupplier, computedDefaultDescription, optional, legacyFlagFile);
		}
	}

}
