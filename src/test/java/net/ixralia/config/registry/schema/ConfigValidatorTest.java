/*
 * Tests the single-value validators, the endpoint syntax check and the cross-key validators. Both
 * accepted and refused inputs are checked, along with the exact messages and descriptions that
 * appear in schema output and error reports. Keys are built ad hoc under t/ and evaluated in
 * global views built from override lists, so any key left out reads its static default.
 */
package net.ixralia.config.registry.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class ConfigValidatorTest {

	/**
	 * A null default makes the key optional instead, because the builder refuses a key that has
	 * neither.
	 */
	private static <T> ConfigKey<T> key(String path, ConfigType<T> type, T staticDefault) {
		var builder = ConfigKey.builder().path(path).description(path).type(type).scope(ConfigKey.ConfigScope.GLOBAL);
		return (staticDefault == null ? builder.optional() : builder.staticDefault(staticDefault)).build();
	}

	private static ConfigOverrides.EffectiveConfig view(ConfigOverride<?>... overrides) {
		return ConfigOverrides.of(List.of(overrides)).view();
	}

	@Test
	void valueValidators() {
		var range = ConfigValidator.range(1, 10);
		// range is inclusive at both ends, and its message prints the bounds in brackets.
		assertEquals(Optional.empty(), range.validate(1));
		assertEquals(Optional.empty(), range.validate(10));
		assertEquals(Optional.of("Value 11 is not in range [1, 10]"), range.validate(11));
		assertEquals("range(1, 10)", range.description());

		var regex = ConfigValidator.regex(Pattern.compile("[a-z]+"));
		assertTrue(regex.validate("abc").isEmpty());
		assertTrue(regex.validate("abc1").isPresent());

		var oneOf = ConfigValidator.oneOf("NONE", "BEHIND");
		assertTrue(oneOf.validate("NONE").isEmpty());
		// oneOf compares case-sensitively, so none does not match NONE.
		assertTrue(oneOf.validate("none").isPresent());

		// minDuration is inclusive, and its message prints durations in ISO-8601 form such as
		// PT29S.
		var minDuration = ConfigValidator.minDuration(Duration.ofSeconds(30));
		assertTrue(minDuration.validate(Duration.ofSeconds(30)).isEmpty());
		assertEquals(Optional.of("Value PT29S is below minimum PT30S"), minDuration.validate(Duration.ofSeconds(29)));

		assertTrue(ConfigValidator.notBlank().validate("x").isEmpty());
		assertTrue(ConfigValidator.notBlank().validate(" \t").isPresent());

		var minItems = ConfigValidator.<String>minItems(2);
		assertTrue(minItems.validate(List.of("a", "b")).isEmpty());
		assertEquals(Optional.of("List has 1 items but requires at least 2"), minItems.validate(List.of("a")));

		var allMatch = ConfigValidator.allMatch(ConfigValidator.endpoint());
		// allMatch accepts an empty list. It reports only the first failing element, bad_host
		// here, wrapping the inner validator's message; also bad is not mentioned.
		assertTrue(allMatch.validate(List.of()).isEmpty());
		assertEquals(Optional.of("Element 'bad_host': Invalid host 'bad_host' in endpoint 'bad_host'"),
				allMatch.validate(List.of("ok:1", "bad_host", "also bad")));
		assertEquals("allMatch(endpoint())", allMatch.description());
	}

	@Test
	void endpointValidator() {
		var endpoint = ConfigValidator.endpoint();
		// The accepted forms are a host name with or without a port, IPv4 with a port, bracketed
		// IPv6 with or without a port, and bare IPv6 without brackets.
		for (String valid : List.of("mail.example.test", "mail-1.example.test:993", "10.0.0.1:2379", "[::1]",
				"[fe80::1]:9090", "::1", "2001:db8::2")) {
			assertTrue(endpoint.validate(valid).isEmpty(), valid);
		}
		// The refused forms are: empty, port 0 or above 65535, a non-numeric port, a missing host,
		// a leading hyphen, unbalanced brackets or text after them, a port of 0 after brackets, an
		// IPv6 zone id, an IPv4-mapped address, and non-hex IPv6 digits.
		for (String invalid : List.of("", "host:0", "host:65536", "host:http", ":80", "-host", "[::1", "[::1]x",
				"[::1]:0", "fe80::1%eth0", "::ffff:102:304", "[zz::1]")) {
			assertTrue(endpoint.validate(invalid).isPresent(), invalid);
		}
		assertEquals(Optional.of("Invalid port 0 in endpoint 'host:0'"), endpoint.validate("host:0"));
	}

	@Test
	void crossValidators() {
		ConfigKey<Integer> a = key("t/a", ConfigType.INTEGER, 1);
		ConfigKey<Integer> b = key("t/b", ConfigType.INTEGER, 2);

		var differ = ConfigCrossValidator.mustDiffer(a, b);
		// The defaults 1 and 2 differ; setting a to 2 makes them equal, so the rule fails.
		assertTrue(differ.validate(view()).isEmpty());
		assertEquals(Optional.of("Cross-validation failed: mustDiffer(t/a, t/b)"), differ.validate(view(a.withValue(2))));

		// mustBeGreater(b, a, strict) with b at its default of 2: a = 2 fails only the strict
		// form, and a = 3 fails both forms.
		var greater = ConfigCrossValidator.mustBeGreater(b, a, true);
		var greaterOrEqual = ConfigCrossValidator.mustBeGreater(b, a, false);
		assertTrue(greater.validate(view()).isEmpty());
		assertFalse(greater.validate(view(a.withValue(2))).isEmpty());
		assertTrue(greaterOrEqual.validate(view(a.withValue(2))).isEmpty());
		assertFalse(greaterOrEqual.validate(view(a.withValue(3))).isEmpty());
		assertEquals("t/b > t/a", greater.description());
		assertEquals("t/b >= t/a", greaterOrEqual.description());

		ConfigKey<String> host = key("t/host", ConfigType.STRING, null);
		ConfigKey<Integer> port = key("t/port", ConfigType.INTEGER, null);
		var together = ConfigCrossValidator.mustBeSetOrUnsetTogether(host, port);
		// Both unset or both set passes; setting only one fails.
		assertTrue(together.validate(view()).isEmpty());
		assertTrue(together.validate(view(host.withValue("h"), port.withValue(1))).isEmpty());
		assertFalse(together.validate(view(host.withValue("h"))).isEmpty());

		ConfigKey<Boolean> on = key("t/on", ConfigType.BOOLEAN, true);
		ConfigKey<Boolean> off = key("t/off", ConfigType.BOOLEAN, false);
		var exclusive = ConfigCrossValidator.mutuallyExclusive(on, off);
		// The defaults true and false pass, and flipping both passes too. Setting off to true
		// while on keeps its default of true makes both true, so the rule fails.
		assertTrue(exclusive.validate(view()).isEmpty());
		assertTrue(exclusive.validate(view(on.withValue(false), off.withValue(true))).isEmpty());
		assertEquals(Optional.of("Cross-validation failed: mutuallyExclusive(t/on, t/off)"),
				exclusive.validate(view(off.withValue(true))));
	}
}
