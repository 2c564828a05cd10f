package net.ixralia.config.registry.keys;

import net.ixralia.config.registry.schema.ConfigKey;
import net.ixralia.config.registry.schema.ConfigKeyIndex;

/**
 * Base class for the per-section key catalogs. Each section registers its keys
 * into the canonical {@link ConfigKeyIndex}; the base class keeps that
 * registration consistent (the key path must belong to the declaring section).
 */
public abstract class KeysSection {

	private final String section;

	protected KeysSection(String section) {
		this.section = section;
	}

	/**
	 * Registers a key that belongs to this section into the canonical index.
	 */
	protected void register(ConfigKey<?> key) {
		// The trailing slash is required, so section "mail" rejects "mailbox/port" as well as
		// paths of other sections; the check runs before the key reaches the index.
		if (!key.path().startsWith(section + "/")) {
			throw new IllegalStateException(
					"Key '" + key.path() + "' does not belong to section '" + section + "'");
		}
		ConfigKeyIndex.get().register(key);
	}
}
