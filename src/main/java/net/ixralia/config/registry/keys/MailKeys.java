/*
 * Declares the mail-section configuration keys for the IMAP, POP3, LMTP and SMTP listeners, the
 * IMAP throughput limiter and the IMAP driver. It registers them and three cross-key validators in
 * the canonical index during class initialization. Each key pairs a path under mail/ with a type,
 * a static default, an optional validator and, for most keys, the legacy property and file it
 * corresponds to. The static block registers every declared key through the section base class,
 * which rejects any path not beginning with mail/. It then adds cross-validators relating the four
 * ports, the two throughput periods and the two TCP socket flags.
 */
package net.ixralia.config.registry.keys;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import net.ixralia.config.registry.schema.ConfigCrossValidator;
import net.ixralia.config.registry.schema.ConfigKey;
import net.ixralia.config.registry.schema.ConfigKeyIndex;
import net.ixralia.config.registry.schema.ConfigType;
import net.ixralia.config.registry.schema.ConfigValidator;

/**
 * The {@code mail} catalog section: IMAP, POP3, LMTP, SMTP and IMAP driver
 * keys, along with the cross-validators that tie some of them together.
 */
public final class MailKeys extends KeysSection {

	public static final String SECTION = "mail";

	/**
	 * range(1, 65535) keeps the value within valid TCP port numbers; the default 1143 must also
	 * differ from the other three ports under the mustDiffer validator registered in the static
	 * block.
	 */
	public static final ConfigKey<Integer> IMAP_PORT = ConfigKey.builder().path("mail/imap/port")
			.description("Internal IMAP listening port").type(ConfigType.INTEGER)
			.staticDefault(1143).validator(ConfigValidator.range(1, 65535))
			.legacyKey("imap.port").legacyFile(Path.of("imap.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	public static final ConfigKey<Duration> IMAP_IDLE_TIMEOUT = ConfigKey.builder()
			.path("mail/imap/idle-timeout")
			.description("Maximum idle time before the IMAP server closes an inactive connection")
			.type(ConfigType.DURATION).staticDefault(Duration.ofMinutes(30))
			.legacyKey("imap.idle-timeout").legacyFile(Path.of("imap.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	public static final ConfigKey<Boolean> IMAP_TCP_NODELAY = ConfigKey.builder()
			.path("mail/imap/tcp-nodelay").description("Enable TCP_NODELAY on IMAP connections")
			.type(ConfigType.BOOLEAN).staticDefault(true)
			.legacyKey("imap.tcp-nodelay").legacyFile(Path.of("imap.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	public static final ConfigKey<Boolean> IMAP_TCP_CORK = ConfigKey.builder()
			.path("mail/imap/tcp-cork").description("Enable TCP_CORK on IMAP connections")
			.type(ConfigType.BOOLEAN).staticDefault(false)
			.legacyKey("imap.tcp-cork").legacyFile(Path.of("imap.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	public static final ConfigKey<Boolean> IMAP_PROXY_PROTOCOL = ConfigKey.builder()
			.path("mail/imap/proxy-protocol")
			.description("Enable PROXY protocol on the IMAP listener (e.g. from HAProxy)")
			.type(ConfigType.BOOLEAN).staticDefault(false)
			.legacyKey("imap.proxy-protocol").legacyFile(Path.of("imap.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * The default is 64 times ConfigType.KB; SIZE keys hold the byte count as a Long.
	 */
	public static final ConfigKey<Long> IMAP_CHUNK_SIZE = ConfigKey.builder()
			.path("mail/imap/chunk-size")
			.description("Maximum number of bytes buffered by the IMAP parser for a literal")
			.type(ConfigType.SIZE).staticDefault(64 * ConfigType.KB)
			.legacyKey("imap.chunk-size").legacyFile(Path.of("imap.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * oneOf restricts the value to the three listed strings, and the default BEHIND is one of
	 * them.
	 */
	public static final ConfigKey<String> IMAP_THROUGHPUT_STRATEGY = ConfigKey.builder()
			.path("mail/imap/throughput/strategy")
			.description("IMAP throughput limiter strategy — NONE disables rate limiting, BEHIND limits upload bursts, INTIME limits in real time")
			.type(ConfigType.STRING).staticDefault("BEHIND")
			.validator(ConfigValidator.oneOf("NONE", "INTIME", "BEHIND")).legacyKey("imap.throughput.strategy")
			.legacyFile(Path.of("imap.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Read together with IMAP_THROUGHPUT_PERIOD, the defaults allow one ConfigType.MB per
	 * one-second period.
	 */
	public static final ConfigKey<Long> IMAP_THROUGHPUT_CAPACITY = ConfigKey.builder()
			.path("mail/imap/throughput/capacity")
			.description("Maximum bytes allowed per throughput period for the IMAP rate limiter")
			.type(ConfigType.SIZE).staticDefault(ConfigType.MB).legacyKey("imap.throughput.capacity")
			.legacyFile(Path.of("imap.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	public static final ConfigKey<Duration> IMAP_THROUGHPUT_PERIOD = ConfigKey.builder()
			.path("mail/imap/throughput/period")
			.description("Measurement window for the IMAP throughput limiter")
			.type(ConfigType.DURATION).staticDefault(Duration.ofSeconds(1)).legacyKey("imap.throughput.period")
			.legacyFile(Path.of("imap.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * The default of 2 seconds is longer than the 1-second IMAP_THROUGHPUT_PERIOD default, in line
	 * with the mustBeGreater validator registered in the static block.
	 */
	public static final ConfigKey<Duration> IMAP_THROUGHPUT_LOG_PERIOD = ConfigKey.builder()
			.path("mail/imap/throughput/log-period")
			.description("Minimum interval between throughput limiter log entries")
			.type(ConfigType.DURATION).staticDefault(Duration.ofSeconds(2)).legacyKey("imap.throughput.log-period")
			.legacyFile(Path.of("imap.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * allMatch applies the endpoint validator to each list entry; the empty default has no entries
	 * to check.
	 */
	public static final ConfigKey<List<String>> IMAP_THROUGHPUT_BYPASS = ConfigKey.builder()
			.path("mail/imap/throughput/bypass")
			.description("IP addresses excluded from IMAP throughput limiting")
			.type(ConfigType.listOf(ConfigType.STRING)).staticDefault(List.of())
			.validator(ConfigValidator.allMatch(ConfigValidator.endpoint())).legacyKey("imap.throughput.bypass")
			.legacyFile(Path.of("imap.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * The legacy key keeps the shorter spelling fetch-per-sec, unlike the path suffix
	 * fetch-per-second, so the two names must not be confused when editing either.
	 */
	public static final ConfigKey<Integer> IMAP_THROUGHPUT_FETCH_PER_SECOND = ConfigKey.builder()
			.path("mail/imap/throughput/fetch-per-second")
			.description("Maximum number of IMAP FETCH responses emitted per second")
			.type(ConfigType.INTEGER).staticDefault(500_000)
			.legacyKey("imap.throughput.fetch-per-sec").legacyFile(Path.of("imap.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	public static final ConfigKey<Boolean> IMAP_QUOTA_ENABLED = ConfigKey.builder()
			.path("mail/imap/quota/enabled").description("Enable IMAP quota enforcement")
			.type(ConfigType.BOOLEAN).staticDefault(true)
			.legacyKey("imap.quota.enabled").legacyFile(Path.of("imap.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * The default 1110 is also subject to the range check and to the shared port mustDiffer
	 * validator.
	 */
	public static final ConfigKey<Integer> POP3_PORT = ConfigKey.builder().path("mail/pop3/port")
			.description("POP3 listening port").type(ConfigType.INTEGER).staticDefault(1110)
			.validator(ConfigValidator.range(1, 65535)).legacyKey("pop3.port").legacyFile(Path.of("pop3.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	public static final ConfigKey<Boolean> POP3_PROXY_PROTOCOL = ConfigKey.builder()
			.path("mail/pop3/proxy-protocol").description("Enable PROXY protocol on the POP3 listener")
			.type(ConfigType.BOOLEAN).staticDefault(false)
			.legacyKey("pop3.proxy-protocol").legacyFile(Path.of("pop3.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	public static final ConfigKey<Integer> LMTP_PORT = ConfigKey.builder().path("mail/lmtp/port")
			.description("LMTP listening port").type(ConfigType.INTEGER).staticDefault(2400)
			.validator(ConfigValidator.range(1, 65535)).legacyKey("lmtp.port").legacyFile(Path.of("lmtp.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * The default window is one day.
	 */
	public static final ConfigKey<Duration> LMTP_DEDUP_WINDOW = ConfigKey.builder()
			.path("mail/lmtp/dedup-window")
			.description("Time window used to deduplicate LMTP deliveries")
			.type(ConfigType.DURATION).staticDefault(Duration.ofDays(1))
			.legacyKey("lmtp.dedup.window").legacyFile(Path.of("lmtp.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	public static final ConfigKey<Integer> IMAP_DRIVER_RECORDS_MGET = ConfigKey.builder()
			.path("mail/imap-driver/records-mget")
			.description("Number of item records fetched per batch in the IMAP mail-API driver")
			.type(ConfigType.INTEGER).staticDefault(1024).legacyKey("driver.records-mget")
			.legacyFile(Path.of("imap-driver.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * notBlank rejects an empty or whitespace-only label; the default is a French display string,
	 * as is the user-mailboxes label below.
	 */
	public static final ConfigKey<String> IMAP_DRIVER_SHARED_MAILBOXES_LABEL = ConfigKey.builder()
			.path("mail/imap-driver/virtual-root/shared-mailboxes-label")
			.description("Display label for the shared mailboxes virtual root in the IMAP namespace")
			.type(ConfigType.STRING).staticDefault("Dossiers partagés").validator(ConfigValidator.notBlank())
			.legacyKey("driver.virtual-root.shared").legacyFile(Path.of("imap-driver.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	public static final ConfigKey<String> IMAP_DRIVER_USER_MAILBOXES_LABEL = ConfigKey.builder()
			.path("mail/imap-driver/virtual-root/user-mailboxes-label")
			.description("Display label for other users' mailboxes virtual root in the IMAP namespace")
			.type(ConfigType.STRING).staticDefault("Autres utilisateurs").validator(ConfigValidator.notBlank())
			.legacyKey("driver.virtual-root.user").legacyFile(Path.of("imap-driver.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Unlike the other legacy-backed keys, this one names only a legacy file, marked with
	 * legacyFlagFile, and has no legacy property key.
	 */
	public static final ConfigKey<Boolean> MAIL_NO_INDEXING = ConfigKey.builder()
			.path("mail/no-indexing").description("Disable mail content analysis and indexing")
			.type(ConfigType.BOOLEAN).staticDefault(false)
			.legacyFile(Path.of("no.mail.indexing")).legacyFlagFile()
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * No legacy key or file is set, so only the path, the static default 25 and the range check
	 * apply; the port still takes part in the mustDiffer check.
	 */
	public static final ConfigKey<Integer> SMTP_PORT = ConfigKey.builder().path("mail/smtp/port")
			.description("SMTP listening port").type(ConfigType.INTEGER)
			.staticDefault(25).validator(ConfigValidator.range(1, 65535))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	static {
		// The key fields are already initialized here because static initializers run in textual
		// order; each register call rejects a path not under mail/.
		MailKeys section = new MailKeys();
		section.register(IMAP_PORT);
		section.register(IMAP_IDLE_TIMEOUT);
		section.register(IMAP_TCP_NODELAY);
		section.register(IMAP_TCP_CORK);
		section.register(IMAP_PROXY_PROTOCOL);
		section.register(IMAP_CHUNK_SIZE);
		section.register(IMAP_THROUGHPUT_STRATEGY);
		section.register(IMAP_THROUGHPUT_CAPACITY);
		section.register(IMAP_THROUGHPUT_PERIOD);
		section.register(IMAP_THROUGHPUT_LOG_PERIOD);
		section.register(IMAP_THROUGHPUT_BYPASS);
		section.register(IMAP_THROUGHPUT_FETCH_PER_SECOND);
		section.register(IMAP_QUOTA_ENABLED);
		section.register(MAIL_NO_INDEXING);
		section.register(POP3_PORT);
		section.register(POP3_PROXY_PROTOCOL);
		section.register(LMTP_PORT);
		section.register(LMTP_DEDUP_WINDOW);
		section.register(IMAP_DRIVER_RECORDS_MGET);
		section.register(IMAP_DRIVER_SHARED_MAILBOXES_LABEL);
		section.register(IMAP_DRIVER_USER_MAILBOXES_LABEL);
		section.register(SMTP_PORT);

		ConfigKeyIndex index = ConfigKeyIndex.get();
		// The defaults 1143, 25, 1110 and 2400 are pairwise distinct, so the shipped defaults pass
		// this check.
		index.registerCrossValidator(ConfigCrossValidator.mustDiffer(IMAP_PORT, SMTP_PORT, POP3_PORT, LMTP_PORT));
		index.registerCrossValidator(
				ConfigCrossValidator.mustBeGreater(IMAP_THROUGHPUT_LOG_PERIOD, IMAP_THROUGHPUT_PERIOD, true));
		// The defaults pair true for TCP_NODELAY with false for TCP_CORK, so the default
		// configuration enables only one of the two flags.
		index.registerCrossValidator(ConfigCrossValidator.mutuallyExclusive(IMAP_TCP_NODELAY, IMAP_TCP_CORK));
	}

	/**
	 * Private, so the only instance is the one the static block creates to register the keys.
	 */
	private MailKeys() {
		super(SECTION);
	}
}
