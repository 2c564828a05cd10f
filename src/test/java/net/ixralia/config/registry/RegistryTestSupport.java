package net.ixralia.config.registry;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import net.ixralia.config.registry.schema.ConfigOverride;

/** Writes through ConfigRegistry and waits, a few seconds at most, for the etcd watcher to bring it back. */
public final class RegistryTestSupport {

	private RegistryTestSupport() {
	}

	public static void await(BooleanSupplier condition) {
		long deadline = System.nanoTime() + 5_000_000_000L;
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > deadline) {
				fail("condition not met within 5 s");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				fail(e);
			}
		}
	}

	/** The value the registry's snapshot holds at {@code scopedPath}, if any. */
	public static Optional<Object> stored(String scopedPath) {
		return ConfigRegistry.get().snapshot().at(scopedPath).map(ConfigOverride::value);
	}

	/** Waits until the snapshot holds each override's value at its path (none for an unset row). */
	public static void awaitStored(List<ConfigOverride<?>> overrides) {
		await(() -> overrides.stream().allMatch(o -> Objects.equals(o.value(), stored(o.scopedPath()).orElse(null))));
	}

	public static void applyAndAwait(ConfigOverride<?>... overrides) {
		ConfigRegistry.get().apply(Arrays.asList(overrides));
		awaitStored(Arrays.asList(overrides));
	}
}
