/*
 * Declares the four bootstrap-scope configuration keys and registers them in the canonical key
 * index when the class is initialized. Each key's computed default reads an environment variable
 * first, stripped and ignored if empty. Only then does it fall back to a file under /etc/bm: the
 * two etcd keys search cluster-etcd.conf with a regex, and the two identifier keys take the first
 * non-blank line of a small file. The file helpers turn a missing file, a read error or an empty
 * match into an empty Optional, which the default lambdas map to null. bootstrapConfigured
 * combines the effective defaults of the endpoints and both identifiers into one readiness check.
 */
package net.ixralia.config.registry.keys;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ixralia.config.registry.schema.ConfigKey;
import net.ixralia.config.registry.schema.ConfigKey.ConfigScope;
import net.ixralia.config.registry.schema.ConfigType;

/**
 * Keys that must be resolved before the configuration store (etcd) is
 * reachable. Their default is computed from environment variables or, failing
 * that, from the local bootstrap files under {@code /etc/bm}.
 */
public final class BootstrapKeys extends KeysSection {

	public static final String SECTION = "bootstrap";

	/**
	 * Both file helpers resolve their file names against this fixed directory, so changing it
	 * moves every fallback file at once.
	 */
	private static final Path BASE_DIR = Path.of("/etc/bm");

	private static final String ETCD_ENDPOINTS_ENV = "BM_BOOTSTRAP_ETCD_ENDPOINTS";
	private static final String SERVER_UID_ENV = "BM_BOOTSTRAP_SERVER_UID";
	private static final String INSTALLATION_ID_ENV = "BM_BOOTSTRAP_INSTALLATION_ID";
	private static final String ETCD_MAX_INBOUND_MESSAGE_SIZE_ENV = "BM_BOOTSTRAP_ETCD_MAX_INBOUND_MESSAGE_SIZE";

	/**
	 * Matches the property name, an equals sign with optional surrounding whitespace and optional
	 * double quotes. Group 1 stops at the first quote or newline, so for persistence.etcd.servers
	 * = "h1:2379,h2:2379" it captures h1:2379,h2:2379.
	 */
	private static final Pattern ETCD_SERVERS_PATTERN = Pattern
			.compile("persistence\\.etcd\\.servers\\s*=\\s*\"?([^\"\\n]+)\"?");

	/**
	 * Same shape as the servers pattern, so for persistence.etcd.max-inbound-message-size=8m group
	 * 1 is 8m, which the key's lambda then hands to ConfigType.SIZE.parse.
	 */
	private static final Pattern ETCD_MAX_INBOUND_MESSAGE_SIZE_PATTERN = Pattern
			.compile("persistence\\.etcd\\.max-inbound-message-size\\s*=\\s*\"?([^\"\\n]+)\"?");

	/**
	 * In the computed default the environment variable wins over the file. Only a present,
	 * non-empty string reaches the list parser, and the lambda returns null when neither source
	 * yields a value.
	 */
	public static final ConfigKey<List<String>> ETCD_ENDPOINTS = ConfigKey.builder()
			.path("bootstrap/etcd-endpoints")
			.description("etcd endpoints (host:port) of the configuration store, resolved from "
					+ "the BM_BOOTSTRAP_ETCD_ENDPOINTS environment variable or cluster-etcd.conf")
			.type(ConfigType.listOf(ConfigType.STRING))
			.scope(ConfigScope.BOOTSTRAP)
			.staticDefault(List.of())
			.legacyKey("persistence.etcd.servers")
			.legacyFile(Path.of("cluster-etcd.conf"))
			.computedDefault("BM_BOOTSTRAP_ETCD_ENDPOINTS environment variable or cluster-etcd.conf",
					() -> environmentValue(ETCD_ENDPOINTS_ENV)
							.or(() -> clusterEtcdConfValue(ETCD_SERVERS_PATTERN))
							.map(ConfigType.listOf(ConfigType.STRING)::parse).orElse(null))
			.build();

	/**
	 * The legacy key repeats the property name that ETCD_MAX_INBOUND_MESSAGE_SIZE_PATTERN searches
	 * for in the same cluster-etcd.conf file.
	 */
	public static final ConfigKey<Long> ETCD_MAX_INBOUND_MESSAGE_SIZE = ConfigKey.builder()
			.path("bootstrap/etcd-max-inbound-message-size")
			.description("Maximum size of a gRPC message accepted from etcd")
			.type(ConfigType.SIZE)
			.scope(ConfigScope.BOOTSTRAP)
			.staticDefault(4 * ConfigType.MB)
			.legacyKey("persistence.etcd.max-inbound-message-size")
			.legacyFile(Path.of("cluster-etcd.conf"))
			.computedDefault("BM_BOOTSTRAP_ETCD_MAX_INBOUND_MESSAGE_SIZE environment variable or cluster-etcd.conf",
					() -> environmentValue(ETCD_MAX_INBOUND_MESSAGE_SIZE_ENV)
							.or(() -> clusterEtcdConfValue(ETCD_MAX_INBOUND_MESSAGE_SIZE_PATTERN))
							.map(ConfigType.SIZE::parse).orElse(null))
			.build();

	/**
	 * No parse step is applied here: the stripped environment value or first file line is used as
	 * the identifier string exactly as read.
	 */
	public static final ConfigKey<String> SERVER_UID = ConfigKey
			.builder().path("bootstrap/server-uid")
			.description("Unique identifier of this server, resolved from the "
					+ "BM_BOOTSTRAP_SERVER_UID environment variable or the server.uid file")
			.type(ConfigType.STRING).scope(ConfigScope.BOOTSTRAP).staticDefault("")
			.computedDefault("BM_BOOTSTRAP_SERVER_UID environment variable or the server.uid file",
					() -> environmentValue(SERVER_UID_ENV).or(() -> firstNonBlankLine("server.uid")).orElse(null))
			.build();

	public static final ConfigKey<String> INSTALLATION_ID = ConfigKey
			.builder().path("bootstrap/installation-id")
			.description("Unique identifier of this IxraLia installation, resolved from the "
					+ "BM_BOOTSTRAP_INSTALLATION_ID environment variable or the mcast.id file")
			.type(ConfigType.STRING).scope(ConfigScope.BOOTSTRAP).staticDefault("")
			.legacyFile(Path.of("mcast.id"))
			.computedDefault("BM_BOOTSTRAP_INSTALLATION_ID environment variable or the mcast.id file",
					() -> environmentValue(INSTALLATION_ID_ENV).or(() -> firstNonBlankLine("mcast.id"))
							.orElse(null))
			.build();

	static {
		// The key fields above are already initialized here because static initializers run in
		// textual order; placing this block above them would pass null to register. Each register
		// call also rejects a path that does not start with bootstrap/.
		BootstrapKeys section = new BootstrapKeys();
		section.register(ETCD_ENDPOINTS);
		section.register(ETCD_MAX_INBOUND_MESSAGE_SIZE);
		section.register(SERVER_UID);
		section.register(INSTALLATION_ID);
	}

	/**
	 * Private, so the only instance is the one the static block creates to register the keys.
	 */
	private BootstrapKeys() {
		super(SECTION);
	}

	/**
	 * Whether this node has enough bootstrap configuration to reach the
	 * configuration store, i.e. etcd endpoints are resolvable and the node
	 * identifiers are present.
	 *
	 * @return {@code true} when the bootstrap configuration is complete
	 */
	public static boolean bootstrapConfigured() {
		// Evaluated left to right with short-circuiting: the endpoint list must be non-empty and
		// both identifiers must contain a non-whitespace character.
		return !ETCD_ENDPOINTS.effectiveDefault().isEmpty() && !SERVER_UID.effectiveDefault().isBlank()
				&& !INSTALLATION_ID.effectiveDefault().isBlank();
	}

	/**
	 * Reads a non-blank environment variable value, or empty when unset.
	 */
	private static Optional<String> environmentValue(String name) {
		// For example, a variable set to "  " strips to "" and is filtered out, so the caller's
		// or() falls back to the file instead of using a blank value.
		return Optional.ofNullable(System.getenv(name)).map(String::strip).filter(value -> !value.isEmpty());
	}

	/**
	 * Returns the first non-blank line of a cluster bootstrap file, or empty when
	 * the file is absent or unreadable.
	 */
	private static Optional<String> firstNonBlankLine(String fileName) {
		Path file = BASE_DIR.resolve(fileName);
		// isRegularFile is false both for a missing path and for a directory, so either case skips
		// the read.
		if (!Files.isRegularFile(file)) {
			return Optional.empty();
		}
		try {
			// Lines are stripped before the emptiness test, so leading blank or whitespace-only
			// lines are skipped and the returned value carries no surrounding whitespace.
			return Files.readAllLines(file, StandardCharsets.UTF_8).stream().map(String::strip)
					.filter(line -> !line.isEmpty()).findFirst();
		} catch (IOException exception) {
			// Content that is not valid UTF-8 surfaces as an IOException from readAllLines, so it
			// also yields empty rather than propagating.
			return Optional.empty();
		}
	}

	/**
	 * Extracts a single value from {@code cluster-etcd.conf} using the given
	 * pattern, or empty when the file or the property is absent.
	 */
	private static Optional<String> clusterEtcdConfValue(Pattern pattern) {
		Path conf = BASE_DIR.resolve("cluster-etcd.conf");
		if (!Files.isRegularFile(conf)) {
			return Optional.empty();
		}
		try {
			// The whole file is read as one string so the pattern can match anywhere in it; find()
			// uses the first occurrence only and ignores any later duplicate.
			Matcher matcher = pattern.matcher(Files.readString(conf, StandardCharsets.UTF_8));
			if (!matcher.find()) {
				return Optional.empty();
			}
			// strip removes spaces captured before the newline, and a capture that is only
			// whitespace becomes empty instead of an empty value.
			return Optional.of(matcher.group(1).strip()).filter(value -> !value.isEmpty());
		} catch (IOException exception) {
			return Optional.empty();
		}
	}
}
