/*
 * Checks each ConfigType's parse and serialize: which spellings are accepted, how values are
 * written back as text, and which inputs are refused with IllegalArgumentException. List and enum
 * types are tested on their own, including the rule that an enum or a list cannot be a list's
 * element type.
 */
package net.ixralia.config.registry.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConfigTypeTest {

	@Test
	void simpleTypesParseAndSerialize() {
		// STRING keeps surrounding spaces, INTEGER trims them, and BOOLEAN ignores case.
		assertEquals(" a b ", ConfigType.STRING.parse(" a b "));
		assertEquals(42, ConfigType.INTEGER.parse(" 42 "));
		assertEquals(true, ConfigType.BOOLEAN.parse("TRUE"));
		assertEquals(false, ConfigType.BOOLEAN.parse("false"));
		assertEquals(Duration.ofMillis(5), ConfigType.DURATION.parse("5ms"));
		assertEquals(Duration.ofDays(2), ConfigType.DURATION.parse("2d"));
		// Only zero may leave out the unit; a bare 30 is refused below.
		assertEquals(Duration.ZERO, ConfigType.DURATION.parse("0"));
		// Serialization uses the largest unit that divides the value exactly: 48 h becomes 2d, 90
		// min is not whole hours so it stays 90m, and 1500 ms is not whole seconds.
		assertEquals("2d", ConfigType.DURATION.serialize(Duration.ofHours(48)));
		assertEquals("90m", ConfigType.DURATION.serialize(Duration.ofMinutes(90)));
		assertEquals("1500ms", ConfigType.DURATION.serialize(Duration.ofMillis(1500)));
		// SIZE units are lower-case binary multiples, and an upper-case M is refused. 1572864
		// bytes is 1536 × 1024, not a whole number of megabytes, so it is written as 1536k.
		assertEquals(512 * ConfigType.MB, ConfigType.SIZE.parse("512m"));
		assertEquals(1500L, ConfigType.SIZE.parse("1500"));
		assertEquals("1536k", ConfigType.SIZE.serialize(1_572_864L));
		assertEquals("2g", ConfigType.SIZE.serialize(2 * ConfigType.GB));
		assertEquals("vault://etcd/x", ConfigType.CREDENTIAL.parse(" vault://etcd/x "));
		assertEquals(0.25, ConfigType.DOUBLE.parse("0.25"));
	}

	@Test
	void typesRefuseMalformedValues() {
		assertThrows(IllegalArgumentException.class, () -> ConfigType.INTEGER.parse("abc"));
		assertThrows(IllegalArgumentException.class, () -> ConfigType.BOOLEAN.parse("yes"));
		assertThrows(IllegalArgumentException.class, () -> ConfigType.DURATION.parse("30"));
		assertThrows(IllegalArgumentException.class, () -> ConfigType.DURATION.parse("5 s"));
		assertThrows(IllegalArgumentException.class, () -> ConfigType.SIZE.parse("512M"));
		assertThrows(IllegalArgumentException.class, () -> ConfigType.DOUBLE.parse("NaN"));
		assertThrows(IllegalArgumentException.class, () -> ConfigType.DOUBLE.parse("Infinity"));
		assertThrows(IllegalArgumentException.class, () -> ConfigType.CREDENTIAL.parse("ftp://secret"));
	}

	@Test
	void listAndEnumTypes() {
		ConfigType<List<Integer>> ints = ConfigType.listOf(ConfigType.INTEGER);
		// List elements are trimmed and empty ones are dropped; serialize joins with a bare comma,
		// and a custom separator can be given.
		assertEquals(List.of(1, 2, 3), ints.parse("1, 2,,3"));
		assertEquals("1,2,3", ints.serialize(List.of(1, 2, 3)));
		assertEquals(List.of("a", "b"), ConfigType.listOf(ConfigType.STRING, ";").parse("a; b"));
		assertEquals("list(integer)", ints.toString());
		assertThrows(IllegalArgumentException.class, () -> ints.parse("1,x"));

		ConfigType<ConfigKey.ConfigScope> scope = ConfigType.enumOf(ConfigKey.ConfigScope.class);
		assertEquals(ConfigKey.ConfigScope.PRODUCT, scope.parse("PRODUCT"));
		assertEquals("GLOBAL", scope.serialize(ConfigKey.ConfigScope.GLOBAL));
		assertThrows(IllegalArgumentException.class, () -> scope.parse("product"));
		assertThrows(IllegalArgumentException.class, () -> ConfigType.listOf(scope));
		assertThrows(IllegalArgumentException.class, () -> ConfigType.listOf(ints));
	}
}
