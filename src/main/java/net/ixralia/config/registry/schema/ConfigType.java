package net.ixralia.config.registry.schema;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Type of a configuration key.
 *
 * <p>
 * Stores everything as String internally. Parsing (String -> T) handles type
 * coercion; validation is handled separately by {@link ConfigValidator}
 * instances.
 *
 * <p>
 * Two tiers:
 * <ul>
 * <li><b>Primitive/simple</b>: string, integer, double, boolean, duration,
 * size, credential. Simple parsing, no structural validation needed.</li>
 * <li><b>Complex</b>: {@code enum(Type)}, {@code list(T)}. May have
 * higher-order validation or recursive type structure.</li>
 * </ul>
 */
public final class ConfigType<T> {

	/**
	 * Strings pass through unchanged. Unlike the other types, no strip() is applied.
	 */
	public static final ConfigType<String> STRING = new ConfigType<>("string", false, Function.identity(),
			Function.identity());

	public static final ConfigType<Integer> INTEGER = new ConfigType<>("integer", false, ConfigType::parseInteger,
			Object::toString);

	public static final ConfigType<Boolean> BOOLEAN = new ConfigType<>("boolean", false, ConfigType::parseBoolean,
			Object::toString);

	public static final ConfigType<Duration> DURATION = new ConfigType<>("duration", false, ConfigType::parseDuration,
			ConfigType::serializeDuration);

	public static final ConfigType<Long> SIZE = new ConfigType<>("size", false, ConfigType::parseSize,
			ConfigType::serializeSize);

	/**
	 * Opaque credential reference (URI with scheme). Stored and transported as
	 * string.
	 */
	public static final ConfigType<String> CREDENTIAL = new ConfigType<>("credential", false,
			ConfigType::parseCredential, Function.identity());

	/**
	 * Floating-point number. Stored as string, parsed via
	 * {@link Double#parseDouble}.
	 */
	public static final ConfigType<Double> DOUBLE = new ConfigType<>("double", false, ConfigType::parseDouble,
			Object::toString);

	private final String name;
	private final boolean complexType;
	private final Function<String, T> parser;
	private final Function<T, String> serializer;

	private ConfigType(String name, boolean complexType, Function<String, T> parser, Function<T, String> serializer) {
		this.name = name;
		this.complexType = complexType;
		this.parser = parser;
		this.serializer = serializer;
	}

	/**
	 * Given an Enum class, returns a func to create an enum of that type given its
	 * string representation.
	 */
	public static <E extends Enum<E>> ConfigType<E> enumOf(Class<E> enumClass) {
		// Enum.valueOf matches the constant name exactly, case included, and throws
		// IllegalArgumentException for an unknown name. The type is marked complex, so it cannot
		// be a list item.
		return new ConfigType<>("enum(" + enumClass.getSimpleName() + ")", true,
				str -> Enum.valueOf(enumClass, str), Enum::name);
	}

	public static <T> ConfigType<List<T>> listOf(ConfigType<T> itemType) {
		return listOf(itemType, ",");
	}

	/**
	 * Creates a ConfigType for a list of items, parsed from a delimited string.
	 *
	 * @param itemType      the type of individual items
	 * @param delimiter     a literal delimiter (e.g. ",", ";", "|")
	 * @return a list type
	 */
	public static <T> ConfigType<List<T>> listOf(ConfigType<T> itemType, String delimiter) {
		// Only simple item types are allowed. Enums and lists are complex and are rejected here.
		if (itemType.complexType) {
			throw new IllegalArgumentException("list of complex type (" + itemType + ") is not supported");
		}
		return new ConfigType<>("list(" + itemType + ")", true,
				str -> Arrays.stream(str.split(Pattern.quote(delimiter), -1)).map(String::strip)
						.filter(s -> !s.isEmpty()).map(itemType::parse).toList(),
				list -> list.stream().map(itemType::serialize).collect(Collectors.joining(delimiter)));
	}

	/** Parse a string value into the typed representation. */
	public T parse(String raw) {
		return parser.apply(raw);
	}

	/** Serialize a typed value back to string. */
	public String serialize(T value) {
		return serializer.apply(value);
	}

	@Override
	public String toString() {
		return name;
	}

	private static Integer parseInteger(String raw) {
		try {
			return Integer.parseInt(raw.strip());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Cannot parse integer: '" + raw + "'", e);
		}
	}

	private static Boolean parseBoolean(String raw) {
		// Only "true" and "false" are accepted, in any case; "yes" or "1" throw.
		return switch (raw.strip().toLowerCase()) {
		case "true" -> true;
		case "false" -> false;
		default -> throw new IllegalArgumentException("Cannot parse boolean: '" + raw + "'");
		};
	}

	private static final String DURATION_FORMAT_HINT = "expected <value><unit> where unit is ms, s, m, h or d, or '0'";

	private static final long MS_PER_SECOND = 1_000L;
	private static final long MS_PER_MINUTE = 60 * MS_PER_SECOND;
	private static final long MS_PER_HOUR = 60 * MS_PER_MINUTE;
	private static final long MS_PER_DAY = 24 * MS_PER_HOUR;

	private static Duration parseDuration(String raw) {
		String s = raw.strip();
		// A bare number is rejected unless it is "0". "ms" is tested before "m" and "s" because
		// "5ms" ends with both.
		if ("0".equals(s)) {
			return Duration.ZERO;
		} else if (s.endsWith("ms")) {
			return Duration.ofMillis(parseLong(s, 2, raw, DURATION_FORMAT_HINT));
		} else if (s.endsWith("d")) {
			return Duration.ofDays(parseLong(s, 1, raw, DURATION_FORMAT_HINT));
		} else if (s.endsWith("h")) {
			return Duration.ofHours(parseLong(s, 1, raw, DURATION_FORMAT_HINT));
		} else if (s.endsWith("m")) {
			return Duration.ofMinutes(parseLong(s, 1, raw, DURATION_FORMAT_HINT));
		} else if (s.endsWith("s")) {
			return Duration.ofSeconds(parseLong(s, 1, raw, DURATION_FORMAT_HINT));
		} else {
			throw new IllegalArgumentException("Cannot parse duration: '" + raw + "' — " + DURATION_FORMAT_HINT);
		}
	}

	/**
	 * Serializes a Duration using the largest unit that divides it evenly.
	 * Duration.toString() produces ISO-8601 which parseDuration doesn't accept.
	 */
	private static String serializeDuration(Duration d) {
		// Sub-millisecond parts are dropped by toMillis. For example, 48h is 172_800_000 ms, which
		// divides evenly by a day and gives "2d"; 90 minutes gives "90m".
		long totalMs = d.toMillis();
		if (totalMs == 0) {
			return "0";
		} else if (totalMs % MS_PER_DAY == 0) {
			return (totalMs / MS_PER_DAY) + "d";
		} else if (totalMs % MS_PER_HOUR == 0) {
			return (totalMs / MS_PER_HOUR) + "h";
		} else if (totalMs % MS_PER_MINUTE == 0) {
			return (totalMs / MS_PER_MINUTE) + "m";
		} else if (totalMs % MS_PER_SECOND == 0) {
			return (totalMs / MS_PER_SECOND) + "s";
		} else {
			return totalMs + "ms";
		}
	}

	private static final String SIZE_FORMAT_HINT = "expected <value>[k|m|g], e.g. '512m', '4k', '2g', '1500', or '0'";

	public static final long KB = 1024;
	public static final long MB = 1024 * KB;
	public static final long GB = 1024 * MB;

	private static Long parseSize(String raw) {
		String s = raw.strip();
		// Suffixes are lowercase only, so "512M" is rejected. A value without a suffix, including
		// "0", is read as bytes.
		if (s.endsWith("k")) {
			return parseLong(s, 1, raw, SIZE_FORMAT_HINT) * KB;
		} else if (s.endsWith("m")) {
			return parseLong(s, 1, raw, SIZE_FORMAT_HINT) * MB;
		} else if (s.endsWith("g")) {
			return parseLong(s, 1, raw, SIZE_FORMAT_HINT) * GB;
		} else {
			try {
				return Long.parseLong(s);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Cannot parse size: '" + raw + "' — " + SIZE_FORMAT_HINT);
			}
		}
	}

	private static long parseLong(String value, int suffixLength, String original, String formatHint) {
		try {
			// The suffix is cut off by index, so a lone suffix such as "m" leaves an empty range
			// and is reported as unparseable. Long.parseLong accepts a leading sign, so "-5s"
			// gives a negative value. Whitespace before the unit, as in "5 s", fails.
			return Long.parseLong(value, 0, value.length() - suffixLength, 10);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Cannot parse: '" + original + "' — " + formatHint);
		}
	}

	/**
	 * Only the scheme prefix is checked; the rest of the reference is not inspected. The value is
	 * returned stripped.
	 */
	private static final List<String> CREDENTIAL_SCHEMES = List.of("not-set://", "plain://", "plain+b64://", "vault://");

	private static String parseCredential(String raw) {
		String s = raw.strip();
		for (String scheme : CREDENTIAL_SCHEMES) {
			if (s.startsWith(scheme)) {
				return s;
			}
		}
		throw new IllegalArgumentException("Cannot parse credential: '" + s + "' — expected one of " + CREDENTIAL_SCHEMES);
	}

	private static Double parseDouble(String raw) {
		try {
			double d = Double.parseDouble(raw.strip());
			// Double.parseDouble accepts "NaN" and "Infinity", hence this check. The exception
			// thrown here is not a NumberFormatException, so the catch below does not rewrap it.
			if (!Double.isFinite(d)) {
				throw new IllegalArgumentException("Cannot parse double: '" + raw + "' — NaN and Infinity are not allowed");
			}
			return d;
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Cannot parse double: '" + raw + "'", e);
		}
	}

	/**
	 * Serializes a Long size to the most compact representation. 0 stays "0",
	 * multiples of GB use "g" suffix, MB use "m", KB use "k", others raw.
	 */
	private static String serializeSize(Long size) {
		// For example, 2048 gives "2k". 1_572_864 (1.5 MB) gives "1536k", since it is a multiple
		// of KB but not of MB.
		if (size == 0) {
			return "0";
		} else if (size % GB == 0) {
			return (size / GB) + "g";
		} else if (size % MB == 0) {
			return (size / MB) + "m";
		} else if (size % KB == 0) {
			return (size / KB) + "k";
		} else {
			return size.toString();
		}
	}
}
