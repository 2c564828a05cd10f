package net.ixralia.config.registry.schema;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Pluggable validator for config key values. Pure logic, no type awareness.
 *
 * <p>
 * Return {@code Optional.empty()} for valid values, or a description of the
 * violation.
 *
 * @param <T> the validated value type
 */
public interface ConfigValidator<T> {

	/** Returns a violation description, or empty if valid. */
	Optional<String> validate(T value);

	/** Human-readable description for tooling and doc-gen. */
	default String description() {
		return "custom";
	}

	/**
	 * Range check: value must be in [min, max].
	 */
	static <T extends Comparable<T>> ConfigValidator<T> range(T min, T max) {
		return new ConfigValidator<>() {
			@Override
			public Optional<String> validate(T value) {
				// Both bounds are inclusive.
				if (value.compareTo(min) < 0 || value.compareTo(max) > 0) {
					return Optional.of("Value " + value + " is not in range [" + min + ", " + max + "]");
				}
				return Optional.empty();
			}

			@Override
			public String description() {
				return "range(" + min + ", " + max + ")";
			}
		};
	}

	/**
	 * Regex pattern check.
	 */
	static ConfigValidator<String> regex(Pattern pattern) {
		return new ConfigValidator<>() {
			@Override
			public Optional<String> validate(String value) {
				// matches() requires the whole value to match, not just a substring.
				if (!pattern.matcher(value).matches()) {
					return Optional.of("Value '" + value + "' does not match pattern " + pattern.pattern());
				}
				return Optional.empty();
			}

			@Override
			public String description() {
				return "regex(" + pattern.pattern() + ")";
			}
		};
	}

	/**
	 * One-of enum check: value must be one of the allowed values. For enum-backed
	 * keys, prefer {@link ConfigType#enumOf} which validates at parse time — this
	 * is useful when the allowed set is a subset of the enum, or for string-based
	 * keys.
	 */
	@SafeVarargs
	static <T> ConfigValidator<T> oneOf(T... allowed) {
		var allowedList = List.of(allowed);
		return new ConfigValidator<>() {
			@Override
			public Optional<String> validate(T value) {
				// Membership uses equals, so string comparison is case-sensitive.
				if (!allowedList.contains(value)) {
					return Optional.of("Value '" + value + "' is not one of " + allowedList);
				}
				return Optional.empty();
			}

			@Override
			public String description() {
				return "one-of(" + allowedList + ")";
			}
		};
	}

	/**
	 * Minimum duration check: value must be at least {@code min}.
	 */
	static ConfigValidator<Duration> minDuration(Duration min) {
		return new ConfigValidator<>() {
			@Override
			public Optional<String> validate(Duration value) {
				// The minimum itself is accepted. Messages and the description use
				// Duration.toString, the ISO-8601 form such as "PT30S", not the config syntax.
				if (value.compareTo(min) < 0) {
					return Optional.of("Value " + value + " is below minimum " + min);
				}
				return Optional.empty();
			}

			@Override
			public String description() {
				return "minDuration(" + min + ")";
			}
		};
	}

	/**
	 * Non-blank string check.
	 */
	static ConfigValidator<String> notBlank() {
		return new ConfigValidator<>() {
			@Override
			public Optional<String> validate(String value) {
				// Whitespace-only strings count as blank.
				if (value.isBlank()) {
					return Optional.of("Value must not be blank");
				}
				return Optional.empty();
			}

			@Override
			public String description() {
				return "notBlank()";
			}
		};
	}

	/**
	 * Validates a host:port endpoint. Accepts IPv4 addresses, hostnames, and IPv6
	 * addresses (with or without brackets). Port is optional. For IPv6 literals,
	 * full InetAddress validation is performed. Non-blank is always enforced.
	 */
	static ConfigValidator<String> endpoint() {
		// Labels start and end with a letter or digit, with hyphens only inside; underscores are
		// rejected. IPv4 literals pass as dotted numeric labels.
		Pattern hostLabel = Pattern.compile("[a-zA-Z0-9]([a-zA-Z0-9\\-]*[a-zA-Z0-9])?");
		Pattern hostPattern = Pattern.compile(hostLabel.pattern() + "(\\." + hostLabel.pattern() + ")*");
		// Only hex digits and colons reach InetAddress.getByName. Forms with dots or a '%' zone id
		// are rejected before that call.
		Pattern ipv6StructuralPattern = Pattern.compile("[0-9a-fA-F:]+");
		return new ConfigValidator<>() {
			@Override
			public Optional<String> validate(String value) {
				if (value == null || value.isBlank()) {
					return Optional.of("Endpoint must not be blank");
				}

				// [IPv6]:port or [IPv6]
				if (value.startsWith("[")) {
					return validateBracketIpv6(value);
				}

				// Bare IPv6 — 2+ colons, no brackets
				if (value.indexOf(':') != value.lastIndexOf(':')) {
					return validateIpv6Address(value, value);
				}

				// host:port or host
				String host = value;
				int lastColon = value.lastIndexOf(':');
				if (lastColon >= 0) {
					// An empty host, as in ":80", fails the host pattern below. Port 0 is
					// rejected.
					host = value.substring(0, lastColon);
					String portStr = value.substring(lastColon + 1);
					try {
						int port = Integer.parseInt(portStr);
						if (port < 1 || port > 65535) {
							return Optional.of("Invalid port " + port + " in endpoint '" + value + "'");
						}
					} catch (NumberFormatException e) {
						return Optional.of("Invalid port '" + portStr + "' in endpoint '" + value + "'");
					}
				}

				if (!hostPattern.matcher(host).matches()) {
					return Optional.of("Invalid host '" + host + "' in endpoint '" + value + "'");
				}
				return Optional.empty();
			}

			// "[::1]:9090" or "[::1]"
			private Optional<String> validateBracketIpv6(String value) {
				// The first ']' closes the address. Anything after it must be ":port" or nothing.
				int closeBracket = value.indexOf(']');
				if (closeBracket < 0) {
					return Optional.of("Invalid endpoint '" + value + "': missing closing ']'");
				}
				Optional<String> ipResult = validateIpv6Address(value.substring(1, closeBracket), value);
				if (ipResult.isPresent()) {
					return ipResult;
				}
				String afterBracket = value.substring(closeBracket + 1);
				if (afterBracket.isEmpty()) {
					return Optional.empty();
				}
				if (!afterBracket.startsWith(":")) {
					return Optional.of("Unexpected characters after ']' in endpoint '" + value + "'");
				}
				String portStr = afterBracket.substring(1);
				try {
					int port = Integer.parseInt(portStr);
					if (port < 1 || port > 65535) {
						return Optional.of("Invalid port " + port + " in endpoint '" + value + "'");
					}
				} catch (NumberFormatException e) {
					return Optional.of("Invalid port '" + portStr + "' in endpoint '" + value + "'");
				}
				return Optional.empty();
			}

			/** Validates a bare IPv6 address string (no brackets, no port). */
			private Optional<String> validateIpv6Address(String address, String originalEndpoint) {
				if (!ipv6StructuralPattern.matcher(address).matches()) {
					return Optional
							.of("Invalid IPv6 address '" + address + "' in endpoint '" + originalEndpoint + "'");
				}
				try {
					var inetAddress = InetAddress.getByName(address);
					// IPv4-mapped forms such as "::ffff:102:304" come back as an Inet4Address, so
					// they are rejected as not IPv6.
					if (!(inetAddress instanceof Inet6Address)) {
						return Optional
								.of("Invalid IPv6 address '" + address + "' in endpoint '" + originalEndpoint + "'");
					}
				} catch (UnknownHostException e) {
					return Optional
							.of("Invalid IPv6 address '" + address + "' in endpoint '" + originalEndpoint + "'");
				}
				return Optional.empty();
			}

			@Override
			public String description() {
				return "endpoint()";
			}
		};
	}

	/**
	 * List size validation: the list must have at least {@code min} items.
	 */
	static <T> ConfigValidator<List<T>> minItems(int min) {
		return new ConfigValidator<>() {
			@Override
			public Optional<String> validate(List<T> value) {
				if (value.size() < min) {
					return Optional.of("List has " + value.size() + " items but requires at least " + min);
				}
				return Optional.empty();
			}

			@Override
			public String description() {
				return "minItems(" + min + ")";
			}
		};
	}

	/**
	 * Apply a validator to each element of a list.
	 */
	static <T> ConfigValidator<List<T>> allMatch(ConfigValidator<T> itemValidator) {
		return new ConfigValidator<>() {
			@Override
			public Optional<String> validate(List<T> value) {
				// Validation stops at the first failing element and reports only that one. An
				// empty list passes.
				for (T item : value) {
					var error = itemValidator.validate(item);
					if (error.isPresent()) {
						return Optional.of("Element '" + item + "': " + error.get());
					}
				}
				return Optional.empty();
			}

			@Override
			public String description() {
				return "allMatch(" + itemValidator.description() + ")";
			}
		};
	}
}
