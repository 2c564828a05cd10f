/*
 * Tests ConfigKeyIndex, the shared index of declared keys. It covers registration through a
 * caller's own KeysSection and lookup by canonical, legacy, /global and product-suffixed paths. It
 * also covers the refusal of duplicates, the checks made by ConfigKey.Builder, computed defaults,
 * and how ConfigOverrides views fall back per product. Keys registered here stay in the index for
 * the whole JVM.
 */
package net.ixralia.config.registry.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.ixralia.config.registry.keys.CoreKeys;
import net.ixralia.config.registry.keys.InfraKeys;
import net.ixralia.config.registry.keys.KeysSection;
import net.ixralia.config.registry.keys.MailKeys;
import net.ixralia.config.registry.schema.ConfigKey.ConfigScope;

import org.junit.jupiter.api.Test;

class ConfigKeyIndexTest {

	private static final ConfigKeyIndex INDEX = ConfigKeyIndex.get();

	/** A caller's own key section, declared the way the product's sections are. */
	private static final class LibrarySection extends KeysSection {
		/**
		 * Passing library makes this section accept only keys under library/; other keys are
		 * refused in register with IllegalStateException.
		 */
		LibrarySection() {
			super("library");
		}

		/**
		 * Exposes register to the test. Each call also enters the key into the shared index, as
		 * the find call below shows.
		 */
		void add(ConfigKey<?> key) {
			register(key);
		}
	}

	/**
	 * Starts a GLOBAL integer key whose description is its own path; callers must still give a
	 * default, or mark the key optional, before build.
	 */
	private static ConfigKey.Builder<Integer> intKey(String path) {
		return ConfigKey.builder().path(path).description(path).type(ConfigType.INTEGER).scope(ConfigScope.GLOBAL);
	}

	@Test
	void callerDeclaresKeysAndRulesThatTheIndexResolves() {
		// low has default 1, a 0 to 100 range and the legacy key library.low; high has only a
		// default of 10.
		ConfigKey<Integer> low = intKey("library/low").staticDefault(1).validator(ConfigValidator.range(0, 100))
				.legacyKey("library.low").build();
		ConfigKey<Integer> high = intKey("library/high").staticDefault(10).build();
		LibrarySection section = new LibrarySection();
		section.add(low);
		section.add(high);
		// A cross-validator registered on the index is attached to each key it names, so
		// validatorDescriptions(low) lists low's own range followed by the rule's description.
		INDEX.registerCrossValidator(ConfigCrossValidator.mustBeGreater(high, low, true));

		assertEquals(low, INDEX.find("library.low"));
		assertEquals(List.of("range(0, 100)", "library/high > library/low"), INDEX.validatorDescriptions(low));
		assertTrue(INDEX.withPrefix("library").containsAll(List.of(low, high)));
		// crossValidate runs only the rules touching the changed paths. With defaults 1 and 10,
		// high > low holds. With low set to 10, the strict 10 > 10 fails. When only mail/imap/port
		// is changed, the rule is not run and nothing is reported.
		assertEquals(List.of(), INDEX.crossValidate(ConfigOverrides.of(List.of()).view(), Set.of("library/low")));
		ConfigOverrides tooHigh = ConfigOverrides.of(List.of(low.withValue(10)));
		assertEquals(List.of("Cross-validation failed: library/high > library/low"),
				INDEX.crossValidate(tooHigh.view(), Set.of("library/low")));
		assertEquals(List.of(), INDEX.crossValidate(tooHigh.view(), Set.of("mail/imap/port")));

		// The section's prefix check happens in register, after the key has been built.
		var outside = assertThrows(IllegalStateException.class, () -> section.add(intKey("other/key").staticDefault(1).build()));
		assertEquals("Key 'other/key' does not belong to section 'library'", outside.getMessage());
	}

	@Test
	void builderRefusesInconsistentDeclarations() {
		// The refused paths have an upper-case segment, an empty segment, and a segment ending in
		// a hyphen.
		assertThrows(IllegalArgumentException.class, () -> intKey("Mail/port").staticDefault(1).build());
		assertThrows(IllegalArgumentException.class, () -> intKey("a//b").staticDefault(1).build());
		assertThrows(IllegalArgumentException.class, () -> intKey("a/b-").staticDefault(1).build());
		// A key needs exactly one of a static default or optional(); having neither, or both, is
		// refused.
		assertThrows(IllegalArgumentException.class, () -> intKey("a/b").build());
		assertThrows(IllegalArgumentException.class, () -> intKey("a/b").optional().staticDefault(1).build());
		assertThrows(IllegalArgumentException.class, () -> intKey("a/b").staticDefault(1).scope(null).build());
		assertThrows(IllegalArgumentException.class, () -> intKey("a/b").staticDefault(1).description(null).build());
		// A computed default needs a non-blank description and a non-null supplier.
		assertThrows(IllegalArgumentException.class, () -> intKey("a/b").staticDefault(1).computedDefault(" ", () -> 2).build());
		assertThrows(IllegalArgumentException.class, () -> intKey("a/b").staticDefault(1).computedDefault("x", null).build());
		assertThrows(IllegalArgumentException.class,
				() -> intKey("a/b").staticDefault(1).legacyFile(Path.of("f")).legacyFlagFile().build());
		var flag = ConfigKey.builder().path("a/flag").description("flag").type(ConfigType.BOOLEAN)
				.scope(ConfigScope.GLOBAL).staticDefault(false).legacyFlagFile();
		assertThrows(IllegalArgumentException.class, () -> flag.build());
		assertThrows(IllegalArgumentException.class, () -> flag.legacyFile(Path.of("f")).legacyKey("a.flag").build());
		// Of the flag builder's variants, only clearing the legacy key with legacyKey(null)
		// produces a key, and that key reports isLegacyFlagFile.
		assertTrue(flag.legacyKey(null).build().isLegacyFlagFile());
	}

	@Test
	void computedDefaultFallsBackToTheStaticDefault() {
		// effectiveDefault uses the supplier's result. A null result or a thrown exception falls
		// back to the static default, 1 here, and the key still counts as computed.
		assertEquals(7, intKey("a/b").staticDefault(1).computedDefault("seven", () -> 7).build().effectiveDefault());
		assertEquals(1, intKey("a/b").staticDefault(1).computedDefault("null", () -> null).build().effectiveDefault());
		ConfigKey<Integer> failing = intKey("a/b").staticDefault(1).computedDefault("fails", () -> {
			throw new IllegalStateException("no");
		}).build();
		assertEquals(1, failing.effectiveDefault());
		assertTrue(failing.isComputed());
	}

	@Test
	void resolvesCanonicalLegacyGlobalAndProductPaths() {
		ConfigKey<Integer> imapPort = MailKeys.IMAP_PORT;
		ConfigKey<Integer> tasks = CoreKeys.POOL_TASKS_SIZE;

		// resolve yields the key's unset row for the path, so unset() is the expected form. The
		// canonical path, the legacy imap.port and the /global suffix all name the same global
		// row.
		assertEquals(Optional.of(imapPort.unset()), INDEX.resolve("mail/imap/port"));
		assertEquals(Optional.of(imapPort.unset()), INDEX.resolve("imap.port"));
		assertEquals(Optional.of(imapPort.unset()), INDEX.resolve("mail/imap/port/global"));
		assertEquals(Optional.of(tasks.unset()), INDEX.resolve("core/pool/tasks/size/global"));
		// A product suffix resolves only for a key that takes slices: tasks accepts /bm-eas, while
		// the imap port does not. A trailing slash or an unknown key gives empty, whereas find
		// throws on an unknown path.
		assertEquals(Optional.of(tasks.unset("bm-eas")), INDEX.resolve("core/pool/tasks/size/bm-eas"));
		assertEquals("core/pool/tasks/size/bm-eas", INDEX.resolve("core/pool/tasks/size/bm-eas").get().scopedPath());
		assertEquals(Optional.empty(), INDEX.resolve("mail/imap/port/bm-eas"));
		assertEquals(Optional.empty(), INDEX.resolve("mail/imap/nope"));
		assertEquals(Optional.empty(), INDEX.resolve("mail/imap/port/"));
		assertThrows(IllegalArgumentException.class, () -> INDEX.find("mail/imap/nope"));
	}

	@Test
	void refusesDuplicatesAndLeavesTheIndexUnchanged() {
		// find also accepts legacy keys: db is BM_INI_DB's legacy key, which is why registering a
		// canonical path db clashes below.
		assertEquals(InfraKeys.BM_INI_DB, INDEX.find("db"));
		int before = INDEX.all().size();

		// Four clashes are refused: a repeated canonical path, a repeated legacy key, a legacy key
		// equal to another key's canonical path, and a canonical path equal to another key's
		// legacy key.
		var path = assertThrows(IllegalStateException.class, () -> INDEX.register(intKey("mail/imap/port").staticDefault(1).build()));
		assertEquals("Duplicate config path: mail/imap/port", path.getMessage());
		var legacy = assertThrows(IllegalStateException.class,
				() -> INDEX.register(intKey("dup/a").staticDefault(1).legacyKey("imap.port").build()));
		assertEquals("Duplicate legacy key: imap.port", legacy.getMessage());
		assertThrows(IllegalStateException.class,
				() -> INDEX.register(intKey("dup/b").staticDefault(1).legacyKey("mail/imap/port").build()));
		assertThrows(IllegalStateException.class, () -> INDEX.register(intKey("db").staticDefault(1).build()));

		// Refused registrations leave nothing behind: the count is unchanged and dup/a cannot be
		// resolved.
		assertEquals(before, INDEX.all().size());
		assertEquals(Optional.empty(), INDEX.resolve("dup/a"));
	}

	@Test
	void productViewFallsBackToGlobalAndAffectsViewFollowsScope() {
		ConfigKey<Integer> tasks = CoreKeys.POOL_TASKS_SIZE;
		ConfigKey<Integer> imapPort = MailKeys.IMAP_PORT;
		// tasks gets a global 20 and a bm-eas 30. imapPort is GLOBAL, so its bm-eas row is stored,
		// but the bm-eas view still reads the global 1993.
		ConfigOverrides overrides = ConfigOverrides.of(List.of(tasks.withValue(20), tasks.withValue("bm-eas", 30),
				imapPort.withValue(1993), imapPort.withValue("bm-eas", 1994)));

		assertEquals(30, overrides.view("bm-eas").value(tasks));
		assertEquals(20, overrides.view("bm-core").value(tasks));
		assertEquals(20, overrides.view().value(tasks));
		// A GLOBAL key has no product slice: the global value applies to every product.
		assertEquals(1993, overrides.view("bm-eas").value(imapPort));
		// With no overrides at all, the view gives tasks' default of 16.
		assertEquals(16, ConfigOverrides.of(List.of()).view("bm-eas").value(tasks));
		// products() collects the product names of stored rows; bm-eas appears once although two
		// keys have a bm-eas row.
		assertEquals(Set.of("bm-eas"), overrides.products());

		// A GLOBAL key's change alters every view. A product slice alters only that product's
		// view, not another product's or the global null view. A global change to a key that takes
		// slices alters the views without their own slice, so bm-core and null are affected, while
		// bm-eas, which holds 30, is not.
		assertTrue(overrides.affectsView(imapPort.withValue(1), "bm-core"));
		assertTrue(overrides.affectsView(tasks.withValue("bm-eas", 1), "bm-eas"));
		assertFalse(overrides.affectsView(tasks.withValue("bm-eas", 1), "bm-core"));
		assertFalse(overrides.affectsView(tasks.withValue("bm-eas", 1), null));
		assertTrue(overrides.affectsView(tasks.withValue(1), "bm-core"));
		assertTrue(overrides.affectsView(tasks.withValue(1), null));
		assertFalse(overrides.affectsView(tasks.withValue(1), "bm-eas"));

		// with returns a new ConfigOverrides containing the rows. Unsetting the bm-eas slice makes
		// bm-eas fall back to 20, and byKey then holds only the global row, serialized as the text
		// 20.
		ConfigOverrides unset = overrides.with(List.of(tasks.unset("bm-eas")));
		assertEquals(20, unset.view("bm-eas").value(tasks));
		assertEquals(List.of("20"), List.copyOf(unset.byKey().get(tasks.path()).values()));
	}
}
