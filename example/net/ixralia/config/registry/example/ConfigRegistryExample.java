package net.ixralia.config.registry.example;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.ixralia.config.registry.ConfigRegistry;
import net.ixralia.config.registry.LegacyFileGenerator;
import net.ixralia.config.registry.api.IConfig;
import net.ixralia.config.registry.secrets.ISecretsManager;
import net.ixralia.core.api.fault.ServerFault;
import net.ixralia.core.context.SecurityContext;
import net.ixralia.core.rest.ServerSideServiceProvider;

/**
 * Does the host's part and no more: gets the two services through the registered factories,
 * applies an optional patch, prints the values under a prefix and the validation result, then
 * writes the legacy files.
 *
 * <p>
 * Usage: {@code ConfigRegistryExample <legacy-dir> <prefix> [key=value ...]}
 */
public final class ConfigRegistryExample {

	private static final String USAGE = "Usage: ConfigRegistryExample <legacy-dir> <prefix> [key=value ...]";

	private ConfigRegistryExample() {
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println(USAGE);
			System.exit(2);
		}
		ServerSideServiceProvider provider = ServerSideServiceProvider.getProvider(SecurityContext.SYSTEM);
		IConfig config = provider.instance(IConfig.class);
		ISecretsManager secretsManager = provider.instance(ISecretsManager.class);

		Map<String, String> patch = new LinkedHashMap<>();
		for (int i = 2; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			if (eq <= 0) {
				System.err.println(USAGE);
				System.exit(2);
			}
			patch.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		if (!patch.isEmpty()) {
			// The change reaches the snapshot through the etcd watcher, which then calls the listener.
			CountDownLatch changed = new CountDownLatch(1);
			try (AutoCloseable listener = ConfigRegistry.get().addChangeListener(keys -> changed.countDown())) {
				config.patchOverrides(patch);
				changed.await(5, TimeUnit.SECONDS);
			} catch (ServerFault e) {
				System.err.println(e.getMessage());
				System.exit(1);
			}
		}

		config.getValues(args[1]).forEach(item -> System.out.println(item.key() + " = " + item.value()));
		List<String> errors = config.validate().errors();
		System.out.println(errors.isEmpty() ? "The configuration is valid"
				: "Validation errors: " + String.join("; ", errors));

		LegacyFileGenerator.generateAll(Path.of(args[0]), secretsManager);
		System.exit(0);
	}
}
