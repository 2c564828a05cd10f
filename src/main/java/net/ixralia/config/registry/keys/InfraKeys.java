/*
 * Declares the typed configuration keys of the "infra" section as public static ConfigKey
 * constants, each built with a registry path, a description, a value type, either a static default
 * or an optional marker, and a scope, plus, where needed, a validator, a legacy key and a legacy
 * file. Private Path constants hold legacy file names shared by groups of keys, and two of them
 * are derived from another key's path string, so declaration order matters. The static initializer
 * at the end runs after every field initializer above it. It creates the one section instance and
 * registers the keys with it. It then adds sixteen cross-key constraints to the shared
 * ConfigKeyIndex, which relate pairs of keys in ways a single-key validator cannot express. Adding
 * a key means declaring it here and also adding a register call in the static block.
 */
package net.ixralia.config.registry.keys;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Optional;

import net.ixralia.config.registry.schema.ConfigCrossValidator;
import net.ixralia.config.registry.schema.ConfigKey;
import net.ixralia.config.registry.schema.ConfigKeyIndex;
import net.ixralia.config.registry.schema.ConfigType;
import net.ixralia.config.registry.schema.ConfigValidator;

/**
 * Registry keys under {@code "infra/"}.
 */
public final class InfraKeys extends KeysSection {

	/**
	 * Section name handed to KeysSection through the constructor; every registry path declared
	 * below begins with this value followed by a slash, so a new key outside "infra/" belongs in a
	 * different section class.
	 */
	public static final String SECTION = "infra";

	/**
	 * Private so the only instance is the local one built inside the static block; callers use the
	 * static key constants and never hold an InfraKeys object.
	 */
	private InfraKeys() {
		// Passes the section name to KeysSection, which owns the register method used in the
		// static block.
		super(SECTION);
	}

	/**
	 * Carries no legacy key or legacy file of its own, but its path() string feeds
	 * AUDITLOG_CONF_LEGACY_FILE, the legacy file of every key from AUDITLOG_ACTIVE through
	 * AUDITLOG_STORE_AUTH_PASSWORD. It must stay declared above that Path constant: Java rejects a
	 * simple-name forward reference to a static field inside another static initializer, so moving
	 * it below fails compilation. The notBlank validator rejects an empty or whitespace-only path.
	 */
	public static final ConfigKey<String> AUDITLOG_CONFIG_PATH = ConfigKey.builder()
			.path("infra/auditlog/config-path")
			.description(
					"Filesystem path of the auditlog-store.conf configuration file; corresponds to the "
							+ "auditlog.config.path JVM system property")
			.type(ConfigType.STRING).staticDefault("auditlog-store.conf").validator(ConfigValidator.notBlank())
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Legacy file named after the path of {@link #AUDITLOG_CONFIG_PATH},
	 * wrapped in braces.
	 */
	private static final Path AUDITLOG_CONF_LEGACY_FILE = Path.of("{" + AUDITLOG_CONFIG_PATH.path() + "}");

	/**
	 * Optional list with no default; allMatch applies the endpoint validator to every element, so
	 * one malformed entry in a list of three rejects the whole value. Shares its legacy file
	 * kafka.properties with the ZooKeeper server list below, while the producer, consumer and
	 * topic tunables read from kafka-store.conf instead.
	 */
	public static final ConfigKey<List<String>> KAFKA_BOOTSTRAP_SERVERS = ConfigKey.builder()
			.path("infra/kafka/bootstrap-servers")
			.description("Kafka broker addresses (host:port); unset = classic mode without continuous backup")
			.type(ConfigType.listOf(ConfigType.STRING)).optional()
			.validator(ConfigValidator.allMatch(ConfigValidator.endpoint()))
			.legacyKey("bootstrap.servers")
			.legacyFile(Path.of("kafka.properties"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Same shape as the bootstrap list: optional, per-element endpoint check, same
	 * kafka.properties legacy file, differing only in path and legacy key name.
	 */
	public static final ConfigKey<List<String>> KAFKA_ZOOKEEPER_SERVERS = ConfigKey.builder()
			.path("infra/kafka/zookeeper-servers")
			.description("ZooKeeper addresses (host:port) of the Kafka cluster, used for write-leader election")
			.type(ConfigType.listOf(ConfigType.STRING)).optional()
			.validator(ConfigValidator.allMatch(ConfigValidator.endpoint()))
			.legacyKey("zookeeper.servers")
			.legacyFile(Path.of("kafka.properties"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * The oneOf validator accepts exactly the four listed strings, so "all" and "-1" are both
	 * accepted as separate spellings while any other value is rejected. First of the keys whose
	 * legacy values come from kafka-store.conf.
	 */
	public static final ConfigKey<String> KAFKA_PRODUCER_ACKS = ConfigKey.builder()
			.path("infra/kafka/producer/acks")
			.description("Producer acknowledgement level: all/-1 (all ISRs), 1 (leader only), 0 (fire-and-forget)")
			.type(ConfigType.STRING).staticDefault("all")
			.validator(ConfigValidator.oneOf("all", "-1", "1", "0"))
			.legacyKey("kafka.producer.acks")
			.legacyFile(Path.of("kafka-store.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * SIZE values are Long; 33554432 is 2 to the 25th. A strict cross-check in the static block
	 * requires this to exceed KAFKA_PRODUCER_MAX_RECORD_SIZE: with defaults 33554432 > 12582912
	 * passes, while lowering this to 12582912 would fail because equality is not enough when
	 * strict is true.
	 */
	public static final ConfigKey<Long> KAFKA_PRODUCER_BUFFER_MEMORY = ConfigKey.builder()
			.path("infra/kafka/producer/buffer-memory")
			.description("Total memory available to the Kafka producer for buffering records")
			.type(ConfigType.SIZE).staticDefault(33554432L)
			.legacyKey("kafka.producer.bufferMemory")
			.legacyFile(Path.of("kafka-store.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * 12582912 is 12 × 1048576. It is the smaller side of the strict buffer-memory check, so
	 * raising it to 33554432 or above without also raising buffer memory makes the configuration
	 * fail cross-validation.
	 */
	public static final ConfigKey<Long> KAFKA_PRODUCER_MAX_RECORD_SIZE = ConfigKey.builder()
			.path("infra/kafka/producer/max-record-size")
			.description("Maximum size of a single Kafka record produced")
			.type(ConfigType.SIZE).staticDefault(12582912L)
			.legacyKey("kafka.producer.maxRecordSize")
			.legacyFile(Path.of("kafka-store.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * 524288 is 2 to the 19th, smaller than the record-size default, but no validator or
	 * cross-check ties the batch size to buffer memory or record size.
	 */
	public static final ConfigKey<Long> KAFKA_PRODUCER_BATCH_SIZE = ConfigKey.builder()
			.path("infra/kafka/producer/batch-size")
			.description("Maximum size of a Kafka producer batch before it is sent")
			.type(ConfigType.SIZE).staticDefault(524288L)
			.legacyKey("kafka.producer.batchSize")
			.legacyFile(Path.of("kafka-store.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Typed as DURATION with a Duration default of 250 ms; the legacy key name carries no unit
	 * suffix, unlike the etcd legacy keys further down.
	 */
	public static final ConfigKey<Duration> KAFKA_PRODUCER_LINGER = ConfigKey.builder()
			.path("infra/kafka/producer/linger")
			.description("Time the Kafka producer waits before sending a non-full batch")
			.type(ConfigType.DURATION).staticDefault(Duration.ofMillis(250))
			.legacyKey("kafka.producer.linger")
			.legacyFile(Path.of("kafka-store.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Duration default of one second; no validator is attached, so this key imposes no lower or
	 * upper bound of its own.
	 */
	public static final ConfigKey<Duration> KAFKA_CONSUMER_FETCH_MAX_WAIT = ConfigKey.builder()
			.path("infra/kafka/consumer/fetch-max-wait")
			.description("Maximum time the Kafka broker waits before responding to a fetch request with less data than requested")
			.type(ConfigType.DURATION).staticDefault(Duration.ofSeconds(1))
			.legacyKey("kafka.consumer.fetchMaxWait")
			.legacyFile(Path.of("kafka-store.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Five-minute default; like the fetch wait above, it takes part in no cross-check.
	 */
	public static final ConfigKey<Duration> KAFKA_CONSUMER_MAX_POLL_INTERVAL = ConfigKey.builder()
			.path("infra/kafka/consumer/max-poll-interval")
			.description("Maximum delay between two poll() calls before the consumer is considered failed")
			.type(ConfigType.DURATION).staticDefault(Duration.ofMinutes(5))
			.legacyKey("kafka.consumer.maxPollInterval")
			.legacyFile(Path.of("kafka-store.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * oneOf restricts the value to the three uppercase names; the default LOG is one of them, so
	 * the key validates when left unset.
	 */
	public static final ConfigKey<String> KAFKA_CONSUMER_POISON_PILL_STRATEGY = ConfigKey.builder()
			.path("infra/kafka/consumer/poison-pill-strategy")
			.description("Action taken when a Kafka consumer encounters an unprocessable record: LOG (skip and continue), ABORT (shutdown), ERROR (raise)")
			.type(ConfigType.STRING).staticDefault("LOG")
			.validator(ConfigValidator.oneOf("LOG", "ABORT", "ERROR"))
			.legacyKey("kafka.consumer.poisonPillStrategy")
			.legacyFile(Path.of("kafka-store.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * range starting at 1 excludes zero and negative partition counts. This is the general Kafka
	 * default; the CRP topic below has its own partition-count key with default 8, and the two are
	 * independent.
	 */
	public static final ConfigKey<Integer> KAFKA_TOPIC_PARTITION_COUNT = ConfigKey.builder()
			.path("infra/kafka/topic/partition-count")
			.description("Default number of partitions for new Kafka topics")
			.type(ConfigType.INTEGER).staticDefault(64)
			.validator(ConfigValidator.range(1, Integer.MAX_VALUE))
			.legacyKey("kafka.topic.partitionCount")
			.legacyFile(Path.of("kafka-store.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Greater side of a non-strict cross-check against KAFKA_TOPIC_MIN_ISR: the replication factor
	 * must be at least the min ISR. With defaults 1 and 1 the check passes because equality is
	 * allowed; setting min-isr to 2 while leaving this at 1 fails it.
	 */
	public static final ConfigKey<Integer> KAFKA_TOPIC_REPLICATION_FACTOR = ConfigKey.builder()
			.path("infra/kafka/topic/replication-factor")
			.description("Default replication factor for new Kafka topics")
			.type(ConfigType.INTEGER).staticDefault(1)
			.validator(ConfigValidator.range(1, Integer.MAX_VALUE))
			.legacyKey("kafka.topic.replicationFactor")
			.legacyFile(Path.of("kafka-store.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * range from 1 rejects a min ISR of zero; the upper bound that matters in practice comes from
	 * the cross-check against the replication factor, not from this validator.
	 */
	public static final ConfigKey<Integer> KAFKA_TOPIC_MIN_ISR = ConfigKey.builder()
			.path("infra/kafka/topic/min-isr")
			.description("Minimum number of in-sync replicas required to acknowledge a write")
			.type(ConfigType.INTEGER).staticDefault(1)
			.validator(ConfigValidator.range(1, Integer.MAX_VALUE))
			.legacyKey("kafka.topic.minIsr")
			.legacyFile(Path.of("kafka-store.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * One-hour default with no validator; the CRP topic declares its own compaction lag (120 s)
	 * under a separate path.
	 */
	public static final ConfigKey<Duration> KAFKA_TOPIC_MAX_COMPACTION_LAG = ConfigKey.builder()
			.path("infra/kafka/topic/max-compaction-lag")
			.description("Maximum time a record can remain uncompacted after being written to a Kafka topic")
			.type(ConfigType.DURATION).staticDefault(Duration.ofHours(1))
			.legacyKey("kafka.topic.maxCompactionLag")
			.legacyFile(Path.of("kafka-store.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Same one-hour default as the compaction lag; no constraint relates the two.
	 */
	public static final ConfigKey<Duration> KAFKA_TOPIC_MAX_SEGMENT_DURATION = ConfigKey.builder()
			.path("infra/kafka/topic/max-segment-duration")
			.description("Maximum duration of a Kafka log segment before it is rolled")
			.type(ConfigType.DURATION).staticDefault(Duration.ofHours(1))
			.legacyKey("kafka.topic.maxSegmentDuration")
			.legacyFile(Path.of("kafka-store.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * One of three BOOLEAN keys whose legacy form is a file named after the setting plus
	 * legacyFlagFile(), with no legacyKey call. The static block registers these three before the
	 * Kafka keys even though they are declared after them.
	 */
	public static final ConfigKey<Boolean> METRICS_DISABLED = ConfigKey.builder()
			.path("infra/metrics/disabled")
			.description("Disable the Spectator/statsd metrics registry for this JVM")
			.type(ConfigType.BOOLEAN).staticDefault(false)
			.legacyFile(Path.of("metrics.disabled")).legacyFlagFile()
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Same legacy pattern as METRICS_DISABLED: a named file marked with legacyFlagFile and no
	 * legacy key, defaulting to false.
	 */
	public static final ConfigKey<Boolean> NETTY_EPOLL_DISABLED = ConfigKey.builder()
			.path("infra/netty/epoll-disabled")
			.description("Avoid the native epoll transport for the Netty/AsyncHttpClient stack")
			.type(ConfigType.BOOLEAN).staticDefault(false)
			.legacyFile(Path.of("netty.epoll.disabled")).legacyFlagFile()
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Third flag-file key; the legacy file name uses an underscore ("no_chunked") where the
	 * registry path uses a hyphen.
	 */
	public static final ConfigKey<Boolean> WEBDAV_NO_CHUNKED = ConfigKey.builder()
			.path("infra/webdav/no-chunked")
			.description("Disable HTTP chunked transfer encoding for WebDAV responses")
			.type(ConfigType.BOOLEAN).staticDefault(false)
			.legacyFile(Path.of("webdav.no_chunked")).legacyFlagFile()
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Default true; the legacy key ends in "activate" while the registry path ends in "active".
	 * Legacy values come from the braced file derived from AUDITLOG_CONFIG_PATH.
	 */
	public static final ConfigKey<Boolean> AUDITLOG_ACTIVE = ConfigKey.builder()
			.path("infra/auditlog/active")
			.description("Enable audit logging")
			.type(ConfigType.BOOLEAN).staticDefault(true)
			.legacyKey("auditlog.activate")
			.legacyFile(AUDITLOG_CONF_LEGACY_FILE)
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Uses an inline validator instead of a ConfigValidator factory because it combines a blank
	 * check with a placeholder check; the default "audit_log_%s" satisfies both.
	 */
	public static final ConfigKey<String> AUDITLOG_DOMAIN_DATASTREAM_TEMPLATE = ConfigKey.builder()
			.path("infra/auditlog/domain-datastream-template")
			.description("Template for the audit log Kafka topic name per domain (%s is replaced by the domain UID)")
			.type(ConfigType.STRING).staticDefault("audit_log_%s")
			.validator(new ConfigValidator<String>() {
				// Returns an empty Optional when the value is accepted and an Optional holding the
				// error text otherwise, so callers get the reason for the first check that fails.
				@Override public Optional<String> validate(String v) {
					// Runs before the placeholder check so that "   " reports the blank message
					// rather than the missing-placeholder one.
					if (v.isBlank()) return Optional.of("Template must not be blank");
					// Only containment of the literal "%s" is tested: "audit_log_%s" and
					// "audit_%s_%s" pass, while "audit_log_" fails. Nothing counts the
					// placeholders or inspects other format specifiers.
					return v.contains("%s") ? Optional.empty()
							: Optional.of("Template must contain '%s' placeholder for domain UID substitution");
				}
				// Hand-written summary of the two checks in validate; it is a fixed string, so it
				// has to be edited whenever validate changes.
				@Override public String description() { return "notBlank() and contains('%s')"; }
			})
			.legacyKey("auditlog.domain_datastream")
			.legacyFile(AUDITLOG_CONF_LEGACY_FILE)
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Optional with no default, validated by endpoint(). The static block pairs it with
	 * AUDITLOG_STORE_PORT through mustBeSetOrUnsetTogether, so setting the server alone, or the
	 * port alone, fails cross-validation; setting both, or neither, passes.
	 */
	public static final ConfigKey<String> AUDITLOG_STORE_SERVER = ConfigKey.builder()
			.path("infra/auditlog/store/server")
			.description("Host of the dedicated external audit log store; unset = internal Elasticsearch")
			.type(ConfigType.STRING).optional()
			.validator(ConfigValidator.endpoint())
			.legacyKey("auditlog.store.server")
			.legacyFile(AUDITLOG_CONF_LEGACY_FILE)
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Optional port limited to 1..65535, so 0 and negative values fall outside the range; it is
	 * the second half of the set-or-unset-together pair with the server.
	 */
	public static final ConfigKey<Integer> AUDITLOG_STORE_PORT = ConfigKey.builder()
			.path("infra/auditlog/store/port")
			.description("Port of the dedicated external audit log store; unset = internal Elasticsearch")
			.type(ConfigType.INTEGER).optional()
			.validator(ConfigValidator.range(1, 65535))
			.legacyKey("auditlog.store.port")
			.legacyFile(AUDITLOG_CONF_LEGACY_FILE)
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Optional; when set it must be one of "none", "basic" or "apikey". No cross-check requires
	 * the user or password keys to be set for a given mode.
	 */
	public static final ConfigKey<String> AUDITLOG_STORE_AUTH_MODE = ConfigKey.builder()
			.path("infra/auditlog/store/authentication/mode")
			.description("Authentication mode for the dedicated external audit log store; unset = no authentication")
			.type(ConfigType.STRING).optional()
			.validator(ConfigValidator.oneOf("none", "basic", "apikey"))
			.legacyKey("auditlog.store.authentication.mode")
			.legacyFile(AUDITLOG_CONF_LEGACY_FILE)
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Optional, but once a value is given notBlank rejects whitespace-only text.
	 */
	public static final ConfigKey<String> AUDITLOG_STORE_AUTH_USER = ConfigKey.builder()
			.path("infra/auditlog/store/authentication/user")
			.description("User name (or API key id) for the dedicated external audit log store authentication")
			.type(ConfigType.STRING).optional()
			.validator(ConfigValidator.notBlank())
			.legacyKey("auditlog.store.authentication.user")
			.legacyFile(AUDITLOG_CONF_LEGACY_FILE)
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Typed CREDENTIAL and given a static default rather than marked optional, unlike the user key
	 * above; no validator is attached. Its legacy value shares the braced auditlog legacy file
	 * with the other store keys.
	 */
	public static final ConfigKey<String> AUDITLOG_STORE_AUTH_PASSWORD = ConfigKey.builder()
			.path("infra/auditlog/store/authentication/password")
			.description("Password (or API key secret) for the dedicated external audit log store authentication")
			.type(ConfigType.CREDENTIAL).staticDefault("not-set://")
			.legacyKey("auditlog.store.authentication.password")
			.legacyFile(AUDITLOG_CONF_LEGACY_FILE)
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Smaller side of a strict cross-check against AUDITLOG_KAFKA_AUDIT_TTL: defaults of one day
	 * versus three days pass. Setting both to one day fails, because strict requires the audit TTL
	 * to be greater, not equal.
	 */
	public static final ConfigKey<Duration> AUDITLOG_KAFKA_SEGMENT_TTL = ConfigKey.builder()
			.path("infra/auditlog/kafka/segment-ttl")
			.description("Kafka segment retention duration for audit log topics")
			.type(ConfigType.DURATION).staticDefault(Duration.ofDays(1))
			.legacyKey("auditlog.kafka.segment_ttl")
			.legacyFile(Path.of("auditlog-kafka.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Three-day default; must stay strictly above the segment TTL, so lowering it to one day with
	 * the segment TTL unchanged is rejected.
	 */
	public static final ConfigKey<Duration> AUDITLOG_KAFKA_AUDIT_TTL = ConfigKey.builder()
			.path("infra/auditlog/kafka/audit-ttl")
			.description("Overall audit log retention duration in Kafka")
			.type(ConfigType.DURATION).staticDefault(Duration.ofDays(3))
			.legacyKey("auditlog.kafka.audit_ttl")
			.legacyFile(Path.of("auditlog-kafka.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * 134217728 is 2 to the 27th. This is the third key reading legacy values from
	 * auditlog-kafka.conf, and it takes part in no cross-check.
	 */
	public static final ConfigKey<Long> AUDITLOG_KAFKA_SEGMENT_ROLL_SIZE = ConfigKey.builder()
			.path("infra/auditlog/kafka/segment-roll-size")
			.description("Maximum size of a Kafka segment before it is rolled for audit log topics")
			.type(ConfigType.SIZE).staticDefault(134217728L)
			.legacyKey("auditlog.kafka.segment_roll_size")
			.legacyFile(Path.of("auditlog-kafka.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Optional list whose elements must each pass the endpoint validator; legacy values come from
	 * cql-persistence.conf under a "persistence." prefixed key.
	 */
	public static final ConfigKey<List<String>> SCYLLA_NODES = ConfigKey.builder()
			.path("infra/scylla/nodes")
			.description("Scylla/Cassandra cluster node addresses (host or host:port); unset = PostgreSQL datasource")
			.type(ConfigType.listOf(ConfigType.STRING)).optional()
			.validator(ConfigValidator.allMatch(ConfigValidator.endpoint()))
			.legacyKey("persistence.scylla.nodes")
			.legacyFile(Path.of("cql-persistence.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Declares no legacy key or legacy file, so it can only be supplied under its registry path.
	 * range from 1 rejects a value of zero.
	 */
	public static final ConfigKey<Integer> ETCD_MAX_TXN_OPS = ConfigKey.builder()
			.path("infra/etcd/max-txn-ops")
			.description("Maximum number of operations per etcd transaction batch; must match --max-txn-ops on the etcd server")
			.type(ConfigType.INTEGER).staticDefault(128)
			.validator(ConfigValidator.range(1, Integer.MAX_VALUE))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * range from 1, default 100. It and the following etcd keys read legacy values from
	 * etcd-sequence.conf.
	 */
	public static final ConfigKey<Integer> ETCD_PREFETCH = ConfigKey.builder()
			.path("infra/etcd/prefetch")
			.description("Number of sequence values pre-fetched from etcd per allocation")
			.type(ConfigType.INTEGER).staticDefault(100)
			.validator(ConfigValidator.range(1, Integer.MAX_VALUE))
			.legacyKey("sequence.etcd.prefetch")
			.legacyFile(Path.of("etcd-sequence.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Default 1000 retries, bounded below by 1, so at least one retry is always configured for
	 * this key.
	 */
	public static final ConfigKey<Integer> ETCD_TRANSACTION_MAX_RETRIES = ConfigKey.builder()
			.path("infra/etcd/transaction-max-retries")
			.description("Maximum number of retries for a conflicting etcd transaction before giving up")
			.type(ConfigType.INTEGER).staticDefault(1000)
			.validator(ConfigValidator.range(1, Integer.MAX_VALUE))
			.legacyKey("sequence.etcd.transaction-max-retries")
			.legacyFile(Path.of("etcd-sequence.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Greater side of two strict cross-checks in the static block: it must exceed both
	 * ETCD_TRANSACTION_RETRY_DELAY and ETCD_OPERATION_TIMEOUT. With defaults, 10 s (10000 ms)
	 * exceeds 10 ms and 100 ms, so both pass; dropping it to 100 ms fails the second check. The
	 * legacy key ends in "-in-ms" while the value is typed as a Duration.
	 */
	public static final ConfigKey<Duration> ETCD_TRANSACTION_TIMEOUT = ConfigKey.builder()
			.path("infra/etcd/transaction-timeout")
			.description("Timeout for a single etcd transaction attempt")
			.type(ConfigType.DURATION).staticDefault(Duration.ofSeconds(10))
			.legacyKey("sequence.etcd.transaction-timeout-in-ms")
			.legacyFile(Path.of("etcd-sequence.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Ten-millisecond default; only constrained by having to stay strictly below the transaction
	 * timeout.
	 */
	public static final ConfigKey<Duration> ETCD_TRANSACTION_RETRY_DELAY = ConfigKey.builder()
			.path("infra/etcd/transaction-retry-delay")
			.description("Base delay between retries after a conflicting etcd transaction")
			.type(ConfigType.DURATION).staticDefault(Duration.ofMillis(10))
			.legacyKey("sequence.etcd.transaction-retry-delay-in-ms")
			.legacyFile(Path.of("etcd-sequence.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * 100 ms default; raising it to 10 s or more, with the transaction timeout still at 10 s,
	 * fails the strict cross-check.
	 */
	public static final ConfigKey<Duration> ETCD_OPERATION_TIMEOUT = ConfigKey.builder()
			.path("infra/etcd/operation-timeout")
			.description("Timeout for a single etcd read/write operation")
			.type(ConfigType.DURATION).staticDefault(Duration.ofMillis(100))
			.legacyKey("sequence.etcd.operation-timeout-in-ms")
			.legacyFile(Path.of("etcd-sequence.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * One of the few keys with PRODUCT scope instead of GLOBAL; the other PostgreSQL keys are
	 * GLOBAL. Its legacy file comes from CoreKeys, so initializing this class also initializes
	 * CoreKeys when this field is first evaluated.
	 */
	public static final ConfigKey<String> PG_SOCKET_DIRECTORY = ConfigKey.builder()
			.path("infra/postgresql/socket-directory")
			.description("Directory containing the PostgreSQL Unix domain socket")
			.type(ConfigType.STRING).staticDefault("/var/run/postgresql")
			.validator(ConfigValidator.notBlank())
			.legacyKey("core.database.postgresql.socket-directory")
			.legacyFile(CoreKeys.CORE_CONF_LEGACY_FILE)
			.scope(ConfigKey.ConfigScope.PRODUCT).build();

	/**
	 * Two-minute default with no validator; it is not tied to the pool timeouts below.
	 */
	public static final ConfigKey<Duration> PG_STARTUP_TIMEOUT = ConfigKey.builder()
			.path("infra/postgresql/startup-timeout")
			.description("Maximum time to wait for PostgreSQL to become available at startup")
			.type(ConfigType.DURATION).staticDefault(Duration.ofMinutes(2))
			.legacyKey("core.database.postgresql.startup-timeout")
			.legacyFile(CoreKeys.CORE_CONF_LEGACY_FILE)
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Greater side of a strict cross-check against PG_IDLE_TIMEOUT: the default of 5 minutes
	 * exceeds 1 minute. Setting both to 5 minutes fails, because equality is rejected when strict
	 * is true.
	 */
	public static final ConfigKey<Duration> PG_MAX_LIFETIME = ConfigKey.builder()
			.path("infra/postgresql/max-lifetime")
			.description("Maximum lifetime of a connection in the PostgreSQL connection pool")
			.type(ConfigType.DURATION).staticDefault(Duration.ofMinutes(5))
			.legacyKey("core.database.postgresql.max-lifetime")
			.legacyFile(CoreKeys.CORE_CONF_LEGACY_FILE)
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Greater side of a non-strict cross-check against PG_MIN_IDLE_CONNECTIONS: the default of 10
	 * is at least 4, so it passes. Setting this to 4 still passes, while setting it to 3 fails. No
	 * range validator is attached to the key itself.
	 */
	public static final ConfigKey<Integer> PG_MAX_POOL_SIZE = ConfigKey.builder()
			.path("infra/postgresql/max-pool-size")
			.description("Maximum number of connections in the PostgreSQL connection pool")
			.type(ConfigType.INTEGER).staticDefault(10)
			.legacyKey("core.database.postgresql.max-pool-size")
			.legacyFile(CoreKeys.CORE_CONF_LEGACY_FILE)
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * oneOf accepts exactly the four listed mode names, with "disable" as the default.
	 */
	public static final ConfigKey<String> PG_SSL_MODE = ConfigKey.builder()
			.path("infra/postgresql/ssl-mode")
			.description("PostgreSQL SSL mode (see JDBC documentation)")
			.type(ConfigType.STRING).staticDefault("disable")
			.validator(ConfigValidator.oneOf("disable", "require", "verify-ca", "verify-full"))
			.legacyKey("core.database.postgresql.sslmode")
			.legacyFile(CoreKeys.CORE_CONF_LEGACY_FILE)
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Default 2048 with no validator, the same default as the row fetch size but independent of
	 * it.
	 */
	public static final ConfigKey<Integer> PG_PREPARED_STATEMENT_CACHE_QUERIES = ConfigKey.builder()
			.path("infra/postgresql/prepared-statement-cache-queries")
			.description("Maximum number of prepared statements cached per connection")
			.type(ConfigType.INTEGER).staticDefault(2048)
			.legacyKey("core.database.postgresql.prepared-statement-cache-queries")
			.legacyFile(CoreKeys.CORE_CONF_LEGACY_FILE)
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Integer count in MiB as the name and description state; default 16, no validator.
	 */
	public static final ConfigKey<Integer> PG_PREPARED_STATEMENT_CACHE_SIZE_MIB = ConfigKey.builder()
			.path("infra/postgresql/prepared-statement-cache-size-mib")
			.description("Maximum size of the per-connection prepared statement cache in MiB")
			.type(ConfigType.INTEGER).staticDefault(16)
			.legacyKey("core.database.postgresql.prepared-statement-cache-size-mib")
			.legacyFile(CoreKeys.CORE_CONF_LEGACY_FILE)
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * oneOf lists five accepted mode strings, and the default "extendedCacheEverything" is one of
	 * them.
	 */
	public static final ConfigKey<String> PG_PREFER_QUERY_MODE = ConfigKey.builder()
			.path("infra/postgresql/prefer-query-mode")
			.description("Query execution mode preferred by the PostgreSQL JDBC driver")
			.type(ConfigType.STRING).staticDefault("extendedCacheEverything")
			.validator(ConfigValidator.oneOf("simple", "extended", "extendedForPrepared", "extendedCacheEverything", "extendedCacheEviction"))
			.legacyKey("core.database.postgresql.prefer-query-mode")
			.legacyFile(CoreKeys.CORE_CONF_LEGACY_FILE)
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Default 2048 rows per round trip; no validator or cross-check.
	 */
	public static final ConfigKey<Integer> PG_DEFAULT_ROW_FETCH_SIZE = ConfigKey.builder()
			.path("infra/postgresql/default-row-fetch-size")
			.description("Default number of rows fetched per round-trip for streaming queries")
			.type(ConfigType.INTEGER).staticDefault(2048)
			.legacyKey("core.database.postgresql.default-row-fetch-size")
			.legacyFile(CoreKeys.CORE_CONF_LEGACY_FILE)
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * notBlank rejects empty or whitespace-only names; the default is a non-blank product name.
	 */
	public static final ConfigKey<String> PG_APPLICATION_NAME = ConfigKey.builder()
			.path("infra/postgresql/application-name")
			.description("application_name reported to PostgreSQL for monitoring")
			.type(ConfigType.STRING).staticDefault("IxraLia")
			.validator(ConfigValidator.notBlank())
			.legacyKey("core.database.postgresql.application-name")
			.legacyFile(CoreKeys.CORE_CONF_LEGACY_FILE)
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Boolean default true; no related constraint.
	 */
	public static final ConfigKey<Boolean> PG_REWRITE_BATCHED_INSERTS = ConfigKey.builder()
			.path("infra/postgresql/rewrite-batched-inserts")
			.description("Enable PostgreSQL JDBC batched insert rewriting for better performance")
			.type(ConfigType.BOOLEAN).staticDefault(true)
			.legacyKey("core.database.postgresql.rewrite-batched-inserts")
			.legacyFile(CoreKeys.CORE_CONF_LEGACY_FILE)
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Default 0, which the description defines as always preparing; no range validator is attached
	 * to this key.
	 */
	public static final ConfigKey<Integer> PG_PREPARE_THRESHOLD = ConfigKey.builder()
			.path("infra/postgresql/prepare-threshold")
			.description("Number of executions before a statement is server-side prepared (0 = always)")
			.type(ConfigType.INTEGER).staticDefault(0)
			.legacyKey("core.database.postgresql.prepare-threshold")
			.legacyFile(CoreKeys.CORE_CONF_LEGACY_FILE)
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Default false; no cross-check links this flag to the threshold below, so the threshold is
	 * validated on its own whether or not detection is enabled.
	 */
	public static final ConfigKey<Boolean> PG_LEAK_DETECTION_ENABLED = ConfigKey.builder()
			.path("infra/postgresql/leak-detection-enabled")
			.description("Enable connection leak detection in the PostgreSQL connection pool")
			.type(ConfigType.BOOLEAN).staticDefault(false)
			.legacyKey("core.database.postgresql.leak-detection-enabled")
			.legacyFile(CoreKeys.CORE_CONF_LEGACY_FILE)
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Five-second default; not compared with the pool lifetime or idle timeout.
	 */
	public static final ConfigKey<Duration> PG_LEAK_DETECTION_THRESHOLD = ConfigKey.builder()
			.path("infra/postgresql/leak-detection-threshold")
			.description("Time a connection can be held before being considered leaked")
			.type(ConfigType.DURATION).staticDefault(Duration.ofSeconds(5))
			.legacyKey("core.database.postgresql.leak-detection-threshold")
			.legacyFile(CoreKeys.CORE_CONF_LEGACY_FILE)
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Smaller side of the strict max-lifetime check: with the default of 1 minute against 5
	 * minutes it passes, and raising it to 5 minutes or more fails.
	 */
	public static final ConfigKey<Duration> PG_IDLE_TIMEOUT = ConfigKey.builder()
			.path("infra/postgresql/idle-timeout")
			.description("Duration after which an idle PostgreSQL connection is closed")
			.type(ConfigType.DURATION).staticDefault(Duration.ofMinutes(1))
			.legacyKey("core.database.postgresql.idle-timeout")
			.legacyFile(CoreKeys.CORE_CONF_LEGACY_FILE)
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Smaller side of the non-strict pool-size check: the default of 4 is at most 10. Raising it
	 * above the max pool size fails cross-validation.
	 */
	public static final ConfigKey<Integer> PG_MIN_IDLE_CONNECTIONS = ConfigKey.builder()
			.path("infra/postgresql/min-idle-connections")
			.description("Minimum number of idle connections to maintain in the PostgreSQL pool")
			.type(ConfigType.INTEGER).staticDefault(4)
			.legacyKey("core.database.postgresql.min-idle-connections")
			.legacyFile(CoreKeys.CORE_CONF_LEGACY_FILE)
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * CREDENTIAL with a static default and, unlike the auditlog password, no legacy key or legacy
	 * file, so it is read only from its registry path.
	 */
	public static final ConfigKey<String> PG_PASSWORD = ConfigKey.builder()
			.path("infra/postgresql/password")
			.description("Password for the PostgreSQL connection pool user")
			.type(ConfigType.CREDENTIAL).staticDefault("not-set://")
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * One-minute default; shares the CoreKeys legacy file with the PostgreSQL keys.
	 */
	public static final ConfigKey<Duration> CASSANDRA_PORT_TIMEOUT = ConfigKey.builder()
			.path("infra/cassandra/port-timeout")
			.description("Timeout when waiting for the Cassandra native transport port to become available")
			.type(ConfigType.DURATION).staticDefault(Duration.ofMinutes(1))
			.legacyKey("core.database.cassandra.port-timeout")
			.legacyFile(CoreKeys.CORE_CONF_LEGACY_FILE)
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Same one-minute default as the port timeout, with no constraint between the two.
	 */
	public static final ConfigKey<Duration> CASSANDRA_REQUEST_TIMEOUT = ConfigKey.builder()
			.path("infra/cassandra/request-timeout")
			.description("Timeout for individual Cassandra requests")
			.type(ConfigType.DURATION).staticDefault(Duration.ofMinutes(1))
			.legacyKey("core.database.cassandra.request-timeout")
			.legacyFile(CoreKeys.CORE_CONF_LEGACY_FILE)
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Smaller side of a non-strict cross-check against SCALITY_MAX_CONNECTIONS: both default to
	 * 1024, and 1024 ≥ 1024 passes only because strict is false. Raising this to 2048 alone fails
	 * the check.
	 */
	public static final ConfigKey<Integer> SCALITY_MAX_CONNECTIONS_PER_HOST = ConfigKey.builder()
			.path("infra/scality/max-connections-per-host")
			.description("Maximum number of connections per Scality Ring host")
			.type(ConfigType.INTEGER).staticDefault(1024)
			.legacyKey("scality.max-connections-per-host")
			.legacyFile(Path.of("scality.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Total connection limit; it must stay at or above the per-host limit, so lowering it below
	 * 1024 with the per-host default unchanged is rejected.
	 */
	public static final ConfigKey<Integer> SCALITY_MAX_CONNECTIONS = ConfigKey.builder()
			.path("infra/scality/max-connections")
			.description("Total maximum number of connections to Scality Ring")
			.type(ConfigType.INTEGER).staticDefault(1024)
			.legacyKey("scality.max-connections")
			.legacyFile(Path.of("scality.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Default 128 with no validator; it takes part in no cross-check.
	 */
	public static final ConfigKey<Integer> SCALITY_PARALLELISM = ConfigKey.builder()
			.path("infra/scality/parallelism")
			.description("Maximum number of parallel requests to Scality Ring")
			.type(ConfigType.INTEGER).staticDefault(128)
			.legacyKey("scality.parallism")  // legacy key spelling differs from the registry path
			.legacyFile(Path.of("scality.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Boolean default true, legacy value read from scality.conf like the rest of this group.
	 */
	public static final ConfigKey<Boolean> SCALITY_TCP_NODELAY = ConfigKey.builder()
			.path("infra/scality/tcp-nodelay")
			.description("Enable TCP_NODELAY on Scality Ring connections")
			.type(ConfigType.BOOLEAN).staticDefault(true)
			.legacyKey("scality.tcp-nodelay")
			.legacyFile(Path.of("scality.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Default false; no cross-check ties it to the redirect count below.
	 */
	public static final ConfigKey<Boolean> SCALITY_FOLLOW_REDIRECT = ConfigKey.builder()
			.path("infra/scality/follow-redirect")
			.description("Follow HTTP redirects from the Scality Ring")
			.type(ConfigType.BOOLEAN).staticDefault(false)
			.legacyKey("scality.follow-redirect")
			.legacyFile(Path.of("scality.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * range starts at 0 here, unlike the counts bounded below by 1, so zero redirects is a valid
	 * value and is the default.
	 */
	public static final ConfigKey<Integer> SCALITY_MAX_REDIRECTS = ConfigKey.builder()
			.path("infra/scality/max-redirects")
			.description("Maximum number of HTTP redirects to follow")
			.type(ConfigType.INTEGER).staticDefault(0)
			.validator(ConfigValidator.range(0, Integer.MAX_VALUE))
			.legacyKey("scality.max-redirects")
			.legacyFile(Path.of("scality.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Also bounded below by 0 with default 0, so no retries is valid.
	 */
	public static final ConfigKey<Integer> SCALITY_MAX_RETRY = ConfigKey.builder()
			.path("infra/scality/max-retry")
			.description("Maximum number of retries for a failed Scality Ring request")
			.type(ConfigType.INTEGER).staticDefault(0)
			.validator(ConfigValidator.range(0, Integer.MAX_VALUE))
			.legacyKey("scality.max-retry")
			.legacyFile(Path.of("scality.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Greater side of a strict cross-check against SCALITY_CONNECT_TIMEOUT: 1 minute exceeds 15 s
	 * with defaults. Setting this to 15 s fails.
	 */
	public static final ConfigKey<Duration> SCALITY_REQUEST_TIMEOUT = ConfigKey.builder()
			.path("infra/scality/request-timeout")
			.description("Total timeout for a Scality Ring HTTP request")
			.type(ConfigType.DURATION).staticDefault(Duration.ofMinutes(1))
			.legacyKey("scality.request-timeout")
			.legacyFile(Path.of("scality.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Fifteen-second default; it must stay strictly below the request timeout.
	 */
	public static final ConfigKey<Duration> SCALITY_CONNECT_TIMEOUT = ConfigKey.builder()
			.path("infra/scality/connect-timeout")
			.description("TCP connection timeout to the Scality Ring")
			.type(ConfigType.DURATION).staticDefault(Duration.ofSeconds(15))
			.legacyKey("scality.connect-timeout")
			.legacyFile(Path.of("scality.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Ten-second default; not compared with either timeout above.
	 */
	public static final ConfigKey<Duration> SCALITY_IDLE_TIMEOUT = ConfigKey.builder()
			.path("infra/scality/idle-timeout")
			.description("Idle timeout before a Scality Ring connection is closed")
			.type(ConfigType.DURATION).staticDefault(Duration.ofSeconds(10))
			.legacyKey("scality.idle-timeout")
			.legacyFile(Path.of("scality.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * notBlank rejects an empty or whitespace-only header value.
	 */
	public static final ConfigKey<String> SCALITY_USER_AGENT = ConfigKey.builder()
			.path("infra/scality/user-agent")
			.description("HTTP User-Agent header sent to the Scality Ring")
			.type(ConfigType.STRING).staticDefault("IxraLia/ScalityRing")
			.validator(ConfigValidator.notBlank())
			.legacyKey("scality.user-agent")
			.legacyFile(Path.of("scality.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Smaller side of the strict socket-timeout check: with defaults, 5 s is below 30 s, so it
	 * passes; raising this to 30 s fails.
	 */
	public static final ConfigKey<Duration> ES_CLIENT_CONNECT_TIMEOUT = ConfigKey.builder()
			.path("infra/elasticsearch/client/connect-timeout")
			.description("Connection timeout for the Elasticsearch HTTP client")
			.type(ConfigType.DURATION).staticDefault(Duration.ofSeconds(5))
			.legacyKey("elasticsearch.client.timeout.connect-timeout")
			.legacyFile(Path.of("elasticsearch.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Must strictly exceed the connect timeout; lowering it to 5 s with the connect default
	 * unchanged is rejected.
	 */
	public static final ConfigKey<Duration> ES_CLIENT_SOCKET_TIMEOUT = ConfigKey.builder()
			.path("infra/elasticsearch/client/socket-timeout")
			.description("Socket read timeout for the Elasticsearch HTTP client")
			.type(ConfigType.DURATION).staticDefault(Duration.ofSeconds(30))
			.legacyKey("elasticsearch.client.timeout.socket-timeout")
			.legacyFile(Path.of("elasticsearch.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Ten-second default; it is not part of the connect or socket cross-check.
	 */
	public static final ConfigKey<Duration> ES_CLIENT_CONNECTION_REQUEST_TIMEOUT = ConfigKey.builder()
			.path("infra/elasticsearch/client/connection-request-timeout")
			.description("Timeout when requesting a connection from the Elasticsearch connection pool")
			.type(ConfigType.DURATION).staticDefault(Duration.ofSeconds(10))
			.legacyKey("elasticsearch.client.timeout.connection-request-timeout")
			.legacyFile(Path.of("elasticsearch.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Default 256; the legacy key name (pool.max-conn-total) differs in form from the registry
	 * path segment.
	 */
	public static final ConfigKey<Integer> ES_CLIENT_MAX_CONNECTIONS = ConfigKey.builder()
			.path("infra/elasticsearch/client/max-connections")
			.description("Maximum number of connections in the Elasticsearch HTTP connection pool")
			.type(ConfigType.INTEGER).staticDefault(256)
			.legacyKey("elasticsearch.client.pool.max-conn-total")
			.legacyFile(Path.of("elasticsearch.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Boolean default true; the retry count, delay and multiplier below are validated regardless
	 * of this flag.
	 */
	public static final ConfigKey<Boolean> ES_CLIENT_RETRY_ENABLED = ConfigKey.builder()
			.path("infra/elasticsearch/client/retry/enabled")
			.description("Enable automatic retry on failed Elasticsearch requests")
			.type(ConfigType.BOOLEAN).staticDefault(true)
			.legacyKey("elasticsearch.client.retry.enabled")
			.legacyFile(Path.of("elasticsearch.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * range from 0 permits zero retries; default 5.
	 */
	public static final ConfigKey<Integer> ES_CLIENT_RETRY_COUNT = ConfigKey.builder()
			.path("infra/elasticsearch/client/retry/count")
			.description("Maximum number of retries for a failed Elasticsearch request")
			.type(ConfigType.INTEGER).staticDefault(5)
			.validator(ConfigValidator.range(0, Integer.MAX_VALUE))
			.legacyKey("elasticsearch.client.retry.count")
			.legacyFile(Path.of("elasticsearch.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Duration default of 500 ms with no validator.
	 */
	public static final ConfigKey<Duration> ES_CLIENT_RETRY_DELAY = ConfigKey.builder()
			.path("infra/elasticsearch/client/retry/delay")
			.description("Initial delay before the first Elasticsearch retry attempt")
			.type(ConfigType.DURATION).staticDefault(Duration.ofMillis(500))
			.legacyKey("elasticsearch.client.retry.delay")
			.legacyFile(Path.of("elasticsearch.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * DOUBLE bounded below by 1.0, so a multiplier such as 0.5 falls outside the range; the
	 * default 2.0 is inside it.
	 */
	public static final ConfigKey<Double> ES_CLIENT_RETRY_MULTIPLIER = ConfigKey.builder()
			.path("infra/elasticsearch/client/retry/multiplier")
			.description("Backoff multiplier applied to the retry delay on each attempt")
			.type(ConfigType.DOUBLE).staticDefault(2.0)
			.validator(ConfigValidator.range(1.0, Double.MAX_VALUE))
			.legacyKey("elasticsearch.client.retry.multiplier")
			.legacyFile(Path.of("elasticsearch.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Ten-second default; independent of the probe request timeout below.
	 */
	public static final ConfigKey<Duration> ES_CLIENT_FAILOVER_PROBE_POLL_INTERVAL = ConfigKey.builder()
			.path("infra/elasticsearch/client/failover/probe-poll-interval")
			.description("Interval between health-probe polls during Elasticsearch failover")
			.type(ConfigType.DURATION).staticDefault(Duration.ofSeconds(10))
			.legacyKey("elasticsearch.client.failover.probe-poll-interval")
			.legacyFile(Path.of("elasticsearch.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Two-second default; no cross-check requires it to be below the poll interval.
	 */
	public static final ConfigKey<Duration> ES_CLIENT_FAILOVER_PROBE_REQUEST_TIMEOUT = ConfigKey.builder()
			.path("infra/elasticsearch/client/failover/probe-request-timeout")
			.description("Timeout for a single health-probe request during Elasticsearch failover")
			.type(ConfigType.DURATION).staticDefault(Duration.ofSeconds(2))
			.legacyKey("elasticsearch.client.failover.probe-request-timeout")
			.legacyFile(Path.of("elasticsearch.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Default false; the multiplier below is validated whether or not ring mode is on.
	 */
	public static final ConfigKey<Boolean> ES_INDEXATION_ALIAS_RING_MODE = ConfigKey.builder()
			.path("infra/elasticsearch/indexation/alias-mode/ring")
			.description("Enable ring alias mode for Elasticsearch index aliasing")
			.type(ConfigType.BOOLEAN).staticDefault(false)
			.legacyKey("elasticsearch.indexation.alias_mode.ring")
			.legacyFile(Path.of("elasticsearch.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Default 16 with no validator; the legacy key nests the setting under "mode_ring", which
	 * differs from the registry path.
	 */
	public static final ConfigKey<Integer> ES_INDEXATION_ALIAS_RING_COUNT_MULTIPLIER = ConfigKey.builder()
			.path("infra/elasticsearch/indexation/alias-mode/ring-alias-count-multiplier")
			.description("Number of aliases per index in ring alias mode")
			.type(ConfigType.INTEGER).staticDefault(16)
			.legacyKey("elasticsearch.indexation.alias_mode.mode_ring.alias_count_multiplier")
			.legacyFile(Path.of("elasticsearch.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Boolean default true; its threshold is the next key.
	 */
	public static final ConfigKey<Boolean> ES_MAINTENANCE_ADD_SHARD_ENABLED = ConfigKey.builder()
			.path("infra/elasticsearch/maintenance/add-shard/enabled")
			.description("Enable automatic creation of a new Elasticsearch shard when an existing shard is overloaded")
			.type(ConfigType.BOOLEAN).staticDefault(true)
			.legacyKey("elasticsearch.maintenance.add-shard.enabled")
			.legacyFile(Path.of("elasticsearch.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * 800 ms default; it is separate from the rebalance refresh-duration thresholds and not
	 * compared with them.
	 */
	public static final ConfigKey<Duration> ES_MAINTENANCE_ADD_SHARD_REFRESH_DURATION_THRESHOLD = ConfigKey.builder()
			.path("infra/elasticsearch/maintenance/add-shard/refresh-duration-threshold")
			.description("Refresh-duration threshold above which a new Elasticsearch shard is created to absorb load")
			.type(ConfigType.DURATION).staticDefault(Duration.ofMillis(800))
			.legacyKey("elasticsearch.maintenance.add-shard.refresh-duration-threshold")
			.legacyFile(Path.of("elasticsearch.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * range 0..100 matches a percentage; default 15.
	 */
	public static final ConfigKey<Integer> ES_MAINTENANCE_DELETED_DOC_THRESHOLD = ConfigKey.builder()
			.path("infra/elasticsearch/maintenance/deleted-doc-threshold")
			.description("Percentage of deleted documents above which a force-merge is triggered on a mailspool index")
			.type(ConfigType.INTEGER).staticDefault(15)
			.validator(ConfigValidator.range(0, 100))
			.legacyKey("elasticsearch.maintenance.deleted-doc-threshold")
			.legacyFile(Path.of("elasticsearch.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Boolean default true; the ratio, threshold and strategy keys below are validated whether or
	 * not rebalancing is enabled.
	 */
	public static final ConfigKey<Boolean> ES_MAINTENANCE_REBALANCE_ENABLED = ConfigKey.builder()
			.path("infra/elasticsearch/maintenance/rebalance/enabled")
			.description("Enable automatic rebalancing of mailboxes across Elasticsearch shards")
			.type(ConfigType.BOOLEAN).staticDefault(true)
			.legacyKey("elasticsearch.maintenance.rebalance.enabled")
			.legacyFile(Path.of("elasticsearch.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * DOUBLE default 0.2 with no validator; no cross-check relates it to the low ratio.
	 */
	public static final ConfigKey<Double> ES_MAINTENANCE_REBALANCE_RATIO_HIGH = ConfigKey.builder()
			.path("infra/elasticsearch/maintenance/rebalance/refresh-duration-ratio/high")
			.description("Upper ratio threshold: a shard whose refresh duration exceeds this fraction above the median is considered overloaded")
			.type(ConfigType.DOUBLE).staticDefault(0.2)
			.legacyKey("elasticsearch.maintenance.rebalance.refresh-duration-ratio.high")
			.legacyFile(Path.of("elasticsearch.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Same 0.2 default as the high ratio, also without a validator.
	 */
	public static final ConfigKey<Double> ES_MAINTENANCE_REBALANCE_RATIO_LOW = ConfigKey.builder()
			.path("infra/elasticsearch/maintenance/rebalance/refresh-duration-ratio/low")
			.description("Lower ratio threshold: a shard whose refresh duration falls below this fraction under the median is a rebalance target")
			.type(ConfigType.DOUBLE).staticDefault(0.2)
			.legacyKey("elasticsearch.maintenance.rebalance.refresh-duration-ratio.low")
			.legacyFile(Path.of("elasticsearch.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Greater side of a strict cross-check against the low threshold: 1 s exceeds 400 ms with
	 * defaults. Setting both to 400 ms fails.
	 */
	public static final ConfigKey<Duration> ES_MAINTENANCE_REBALANCE_THRESHOLD_HIGH = ConfigKey.builder()
			.path("infra/elasticsearch/maintenance/rebalance/refresh-duration-threshold/high")
			.description("Upper absolute refresh-duration threshold: shards above this value are considered overloaded")
			.type(ConfigType.DURATION).staticDefault(Duration.ofSeconds(1))
			.legacyKey("elasticsearch.maintenance.rebalance.refresh-duration-threshold.high")
			.legacyFile(Path.of("elasticsearch.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * 400 ms default; it must stay strictly below the high threshold.
	 */
	public static final ConfigKey<Duration> ES_MAINTENANCE_REBALANCE_THRESHOLD_LOW = ConfigKey.builder()
			.path("infra/elasticsearch/maintenance/rebalance/refresh-duration-threshold/low")
			.description("Lower absolute refresh-duration threshold: shards below this value are rebalance targets")
			.type(ConfigType.DURATION).staticDefault(Duration.ofMillis(400))
			.legacyKey("elasticsearch.maintenance.rebalance.refresh-duration-threshold.low")
			.legacyFile(Path.of("elasticsearch.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * oneOf accepts three names; "refresh-duration-ratio" and "refresh-duration-threshold" match
	 * the path segments of the ratio and threshold key pairs above.
	 */
	public static final ConfigKey<String> ES_MAINTENANCE_REBALANCE_STRATEGY = ConfigKey.builder()
			.path("infra/elasticsearch/maintenance/rebalance/strategy")
			.description("Strategy used to decide which shards to rebalance: size, refresh-duration-ratio, or refresh-duration-threshold")
			.type(ConfigType.STRING).staticDefault("refresh-duration-ratio")
			.validator(ConfigValidator.oneOf("size", "refresh-duration-ratio", "refresh-duration-threshold"))
			.legacyKey("elasticsearch.maintenance.rebalance.strategy")
			.legacyFile(Path.of("elasticsearch.conf"))
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Has a legacy key but no legacy file, and default true.
	 */
	public static final ConfigKey<Boolean> ES_MEMLOCK = ConfigKey.builder()
			.path("infra/elasticsearch/memlock")
			.description("Lock the Elasticsearch JVM heap in memory (bootstrap.memory_lock)")
			.type(ConfigType.BOOLEAN).staticDefault(true)
			.legacyKey("elastic.config.memlock")
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Default 256; this and the following SDS keys read legacy values from the CoreKeys legacy
	 * file.
	 */
	public static final ConfigKey<Integer> SDS_S3_MAX_CONNECTIONS = ConfigKey.builder()
			.path("infra/sds/s3/max-connections")
			.description("Maximum number of connections to the S3-compatible object store")
			.type(ConfigType.INTEGER).staticDefault(256)
			.legacyKey("core.sds.s3.max-connections")
			.legacyFile(CoreKeys.CORE_CONF_LEGACY_FILE)
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Boolean default true.
	 */
	public static final ConfigKey<Boolean> SDS_S3_TCP_KEEP_ALIVE = ConfigKey.builder()
			.path("infra/sds/s3/tcp-keep-alive")
			.description("Enable TCP keep-alive on S3 connections")
			.type(ConfigType.BOOLEAN).staticDefault(true)
			.legacyKey("core.sds.s3.tcp-keep-alive")
			.legacyFile(CoreKeys.CORE_CONF_LEGACY_FILE)
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Thirty-minute default with no validator.
	 */
	public static final ConfigKey<Duration> SDS_S3_MAX_IDLE_TIME = ConfigKey.builder()
			.path("infra/sds/s3/max-idle-time")
			.description("Duration after which an idle S3 TCP connection is recycled")
			.type(ConfigType.DURATION).staticDefault(Duration.ofMinutes(30))
			.legacyKey("core.sds.s3.max-idle-time")
			.legacyFile(CoreKeys.CORE_CONF_LEGACY_FILE)
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Smaller side of two strict cross-checks, against both the write and read timeouts: 30 s is
	 * below 40 s, so both pass with defaults. Raising it to 40 s fails both at once.
	 */
	public static final ConfigKey<Duration> SDS_S3_ACQUISITION_TIMEOUT = ConfigKey.builder()
			.path("infra/sds/s3/acquisition-timeout")
			.description("Timeout when acquiring an S3 connection from the pool")
			.type(ConfigType.DURATION).staticDefault(Duration.ofSeconds(30))
			.legacyKey("core.sds.s3.acquisition-timeout")
			.legacyFile(CoreKeys.CORE_CONF_LEGACY_FILE)
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Bounded twice. minDuration sets 40 s as the floor, and the default sits exactly at that
	 * floor. The cross-check then requires this timeout to exceed the S3 acquisition timeout.
	 */
	public static final ConfigKey<Duration> SDS_WRITE_TIMEOUT = ConfigKey.builder()
			.path("infra/sds/write-timeout")
			.description("Maximum time allowed to upload a single object to the object store (minimum 40s)")
			.type(ConfigType.DURATION).staticDefault(Duration.ofSeconds(40))
			.validator(ConfigValidator.minDuration(Duration.ofSeconds(40)))
			.legacyKey("core.sds.write-timeout")
			.legacyFile(CoreKeys.CORE_CONF_LEGACY_FILE)
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Same two constraints as the write timeout: the 40 s minimum from its validator, and strictly
	 * greater than the 30 s acquisition timeout.
	 */
	public static final ConfigKey<Duration> SDS_READ_TIMEOUT = ConfigKey.builder()
			.path("infra/sds/read-timeout")
			.description("Maximum time allowed to download a single object from the object store (minimum 40s)")
			.type(ConfigType.DURATION).staticDefault(Duration.ofSeconds(40))
			.validator(ConfigValidator.minDuration(Duration.ofSeconds(40)))
			.legacyKey("core.sds.read-timeout")
			.legacyFile(CoreKeys.CORE_CONF_LEGACY_FILE)
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * PRODUCT scope, a legacy key without a legacy file, and notBlank on the directory path.
	 */
	public static final ConfigKey<String> SDS_SYNC_QUEUE_ROOT = ConfigKey.builder()
			.path("infra/sds/sync-queue-root")
			.description("Filesystem directory where the SDS synchronization queue is stored on disk")
			.type(ConfigType.STRING).staticDefault("/var/cache/bm-core/sds-sync-queue")
			.validator(ConfigValidator.notBlank())
			.legacyKey("bm.sdssyncqueue")
			.scope(ConfigKey.ConfigScope.PRODUCT)
			.build();

	// -------------------------------------------------------------------------
	// CRP — HTTP proxy (port, websocket-port, keep-alive, TCP tunables,
	//       HTTP/2, pool sizes)
	// -------------------------------------------------------------------------

	private static final Path CRP_LEGACY_FILE = Path.of("crp.conf");

	/**
	 * CRP_LEGACY_FILE must be declared above this and every other CRP key; a simple-name forward
	 * reference in a static initializer does not compile. A mustDiffer cross-check requires this
	 * port to differ from the WebSocket port: 8080 versus 8079 passes, and setting both to 8080
	 * fails.
	 */
	public static final ConfigKey<Integer> CRP_PROXY_PORT =
			ConfigKey.builder()
					.path("infra/crp/proxy/port")
					.description("TCP port on which the CRP HTTP proxy listens")
					.type(ConfigType.INTEGER).staticDefault(8080)
					.validator(ConfigValidator.range(1, 65535))
					.legacyKey("bm.crp.proxy.port")
					.legacyFile(CRP_LEGACY_FILE)
					.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Must not equal the proxy port; range 1..65535 excludes 0.
	 */
	public static final ConfigKey<Integer> CRP_PROXY_WEBSOCKET_PORT =
			ConfigKey.builder()
					.path("infra/crp/proxy/websocket-port")
					.description("TCP port on which the CRP WebSocket proxy listens")
					.type(ConfigType.INTEGER).staticDefault(8079)
					.validator(ConfigValidator.range(1, 65535))
					.legacyKey("bm.crp.proxy.websocket-port")
					.legacyFile(CRP_LEGACY_FILE)
					.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Boolean default true, like the three TCP flags that follow.
	 */
	public static final ConfigKey<Boolean> CRP_PROXY_KEEP_ALIVE =
			ConfigKey.builder()
					.path("infra/crp/proxy/keep-alive")
					.description("Enable HTTP keep-alive on the proxy listener")
					.type(ConfigType.BOOLEAN).staticDefault(true)
					.legacyKey("bm.crp.proxy.keep-alive")
					.legacyFile(CRP_LEGACY_FILE)
					.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Default true; no constraint links it to the HTTP keep-alive above.
	 */
	public static final ConfigKey<Boolean> CRP_PROXY_TCP_KEEP_ALIVE =
			ConfigKey.builder()
					.path("infra/crp/proxy/tcp-keep-alive")
					.description("Enable TCP keep-alive on proxy connections")
					.type(ConfigType.BOOLEAN).staticDefault(true)
					.legacyKey("bm.crp.proxy.tcp-keep-alive")
					.legacyFile(CRP_LEGACY_FILE)
					.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Default true.
	 */
	public static final ConfigKey<Boolean> CRP_PROXY_TCP_NO_DELAY =
			ConfigKey.builder()
					.path("infra/crp/proxy/tcp-no-delay")
					.description("Disable Nagle's algorithm on proxy connections (TCP_NODELAY)")
					.type(ConfigType.BOOLEAN).staticDefault(true)
					.legacyKey("bm.crp.proxy.tcp-no-delay")
					.legacyFile(CRP_LEGACY_FILE)
					.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Default true.
	 */
	public static final ConfigKey<Boolean> CRP_PROXY_TCP_FAST_OPEN =
			ConfigKey.builder()
					.path("infra/crp/proxy/tcp-fast-open")
					.description("Enable TCP Fast Open on proxy connections")
					.type(ConfigType.BOOLEAN).staticDefault(true)
					.legacyKey("bm.crp.proxy.tcp-fast-open")
					.legacyFile(CRP_LEGACY_FILE)
					.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Default true.
	 */
	public static final ConfigKey<Boolean> CRP_PROXY_TCP_QUICKACK =
			ConfigKey.builder()
					.path("infra/crp/proxy/tcp-quickack")
					.description("Enable TCP Quick ACK on proxy connections")
					.type(ConfigType.BOOLEAN).staticDefault(true)
					.legacyKey("bm.crp.proxy.tcp-quickack")
					.legacyFile(CRP_LEGACY_FILE)
					.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Default false, unlike the other CRP proxy booleans in this group.
	 */
	public static final ConfigKey<Boolean> CRP_PROXY_SERVER_PROXY_PROTOCOL =
			ConfigKey.builder()
					.path("infra/crp/proxy/server-proxy-protocol")
					.description("Accept HAProxy PROXY protocol headers on the server-side listener")
					.type(ConfigType.BOOLEAN).staticDefault(false)
					.legacyKey("bm.crp.proxy.server-proxy-protocol")
					.legacyFile(CRP_LEGACY_FILE)
					.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Default true; no cross-check ties it to the HTTP/2 stream limit below.
	 */
	public static final ConfigKey<Boolean> CRP_PROXY_ALPN =
			ConfigKey.builder()
					.path("infra/crp/proxy/alpn")
					.description("Enable ALPN negotiation on the proxy listener (required for HTTP/2)")
					.type(ConfigType.BOOLEAN).staticDefault(true)
					.legacyKey("bm.crp.proxy.alpn")
					.legacyFile(CRP_LEGACY_FILE)
					.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * range from 1, default 50.
	 */
	public static final ConfigKey<Integer> CRP_PROXY_HTTP2_MAX_STREAMS =
			ConfigKey.builder()
					.path("infra/crp/proxy/http2-max-streams")
					.description("Maximum number of concurrent HTTP/2 streams per connection")
					.type(ConfigType.INTEGER).staticDefault(50)
					.validator(ConfigValidator.range(1, Integer.MAX_VALUE))
					.legacyKey("bm.crp.proxy.http2-max-streams")
					.legacyFile(CRP_LEGACY_FILE)
					.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * range from 1, default 1024.
	 */
	public static final ConfigKey<Integer> CRP_PROXY_ACCEPT_BACKLOG =
			ConfigKey.builder()
					.path("infra/crp/proxy/accept-backlog")
					.description("Size of the TCP accept backlog queue on the proxy listener")
					.type(ConfigType.INTEGER).staticDefault(1024)
					.validator(ConfigValidator.range(1, Integer.MAX_VALUE))
					.legacyKey("bm.crp.proxy.accept-backlog")
					.legacyFile(CRP_LEGACY_FILE)
					.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Greater side of a non-strict cross-check against CRP_PROXY_MAX_WEB_SOCKETS: 46000 ≥ 45000
	 * with defaults. Setting both to 45000 still passes, while 44999 here fails.
	 */
	public static final ConfigKey<Integer> CRP_PROXY_MAX_POOL_SIZE =
			ConfigKey.builder()
					.path("infra/crp/proxy/max-pool-size")
					.description("Maximum size of the Vert.x HTTP client connection pool used by the proxy")
					.type(ConfigType.INTEGER).staticDefault(46_000)
					.validator(ConfigValidator.range(1, Integer.MAX_VALUE))
					.legacyKey("bm.crp.proxy.max-pool-size")
					.legacyFile(CRP_LEGACY_FILE)
					.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Must stay at or below the proxy pool size; raising it to 46001 with the pool default
	 * unchanged fails cross-validation.
	 */
	public static final ConfigKey<Integer> CRP_PROXY_MAX_WEB_SOCKETS =
			ConfigKey.builder()
					.path("infra/crp/proxy/max-web-sockets")
					.description("Maximum number of concurrent WebSocket connections handled by the proxy")
					.type(ConfigType.INTEGER).staticDefault(45_000)
					.validator(ConfigValidator.range(1, Integer.MAX_VALUE))
					.legacyKey("bm.crp.proxy.max-web-sockets")
					.legacyFile(CRP_LEGACY_FILE)
					.scope(ConfigKey.ConfigScope.GLOBAL).build();

	// -------------------------------------------------------------------------
	// CRP — outgoing SSL to backend servers
	// -------------------------------------------------------------------------

	public static final ConfigKey<Boolean> CRP_SSL_ACTIVE =
			ConfigKey.builder()
					.path("infra/crp/proxy/ssl/active")
					.description("Enable TLS on outgoing proxy connections to backend servers")
					.type(ConfigType.BOOLEAN).staticDefault(true)
					.legacyKey("bm.crp.proxy.ssl.active")
					.legacyFile(CRP_LEGACY_FILE)
					.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * oneOf accepts only the two engine names, with default "open_ssl".
	 */
	public static final ConfigKey<String> CRP_SSL_ENGINE =
			ConfigKey.builder()
					.path("infra/crp/proxy/ssl/engine")
					.description("SSL engine to use for outgoing connections: open_ssl or jdk_ssl")
					.type(ConfigType.STRING).staticDefault("open_ssl")
					.validator(ConfigValidator.oneOf("open_ssl", "jdk_ssl"))
					.legacyKey("bm.crp.proxy.ssl.engine")
					.legacyFile(CRP_LEGACY_FILE)
					.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Boolean default true for outgoing connections; separate from the listener-side ALPN key.
	 */
	public static final ConfigKey<Boolean> CRP_SSL_USE_ALPN =
			ConfigKey.builder()
					.path("infra/crp/proxy/ssl/use-alpn")
					.description("Enable ALPN on outgoing TLS connections to backend servers")
					.type(ConfigType.BOOLEAN).staticDefault(true)
					.legacyKey("bm.crp.proxy.ssl.use-alpn")
					.legacyFile(CRP_LEGACY_FILE)
					.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Default false; no cross-check ties it to trust-all.
	 */
	public static final ConfigKey<Boolean> CRP_SSL_VERIFY_HOST =
			ConfigKey.builder()
					.path("infra/crp/proxy/ssl/verify-host")
					.description("Verify the hostname of backend server TLS certificates")
					.type(ConfigType.BOOLEAN).staticDefault(false)
					.legacyKey("bm.crp.proxy.ssl.verify-host")
					.legacyFile(CRP_LEGACY_FILE)
					.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Default true; validated independently of verify-host.
	 */
	public static final ConfigKey<Boolean> CRP_SSL_TRUST_ALL =
			ConfigKey.builder()
					.path("infra/crp/proxy/ssl/trust-all")
					.description("Trust all backend server TLS certificates without validation")
					.type(ConfigType.BOOLEAN).staticDefault(true)
					.legacyKey("bm.crp.proxy.ssl.trust-all")
					.legacyFile(CRP_LEGACY_FILE)
					.scope(ConfigKey.ConfigScope.GLOBAL).build();

	// -------------------------------------------------------------------------
	// CRP — Kafka topic for directory entries
	// -------------------------------------------------------------------------

	public static final ConfigKey<String> CRP_TOPIC_NAME_SUFFIX =
			ConfigKey.builder()
					.path("infra/crp/topic/name-suffix")
					.description("Suffix appended to the Kafka topic name used by CRP for directory entries")
					.type(ConfigType.STRING).staticDefault("crp-dir-entries")
					.legacyKey("bm.crp.topic.name-suffix")
					.legacyFile(CRP_LEGACY_FILE)
					.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * oneOf lists five codec names, default "zstd".
	 */
	public static final ConfigKey<String> CRP_TOPIC_COMPRESSION_TYPE =
			ConfigKey.builder()
					.path("infra/crp/topic/compression-type")
					.description("Compression codec for CRP Kafka topic messages")
					.type(ConfigType.STRING).staticDefault("zstd")
					.validator(ConfigValidator.oneOf("none", "gzip", "snappy", "lz4", "zstd"))
					.legacyKey("bm.crp.topic.compression-type")
					.legacyFile(CRP_LEGACY_FILE)
					.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * The three accepted strings are matched as whole values, so "compact,delete" is one allowed
	 * value while "delete,compact" is not among them.
	 */
	public static final ConfigKey<String> CRP_TOPIC_CLEANUP_POLICY =
			ConfigKey.builder()
					.path("infra/crp/topic/cleanup-policy")
					.description("Kafka log cleanup policy for the CRP directory entries topic")
					.type(ConfigType.STRING).staticDefault("compact")
					.validator(ConfigValidator.oneOf("compact", "delete", "compact,delete"))
					.legacyKey("bm.crp.topic.cleanup-policy")
					.legacyFile(CRP_LEGACY_FILE)
					.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Duration default of 120 s; the legacy key ends in "-ms" while the value is a Duration.
	 */
	public static final ConfigKey<Duration> CRP_TOPIC_MAX_COMPACTION_LAG =
			ConfigKey.builder()
					.path("infra/crp/topic/max-compaction-lag")
					.description("Maximum time a message may remain uncompacted in the CRP topic log")
					.type(ConfigType.DURATION).staticDefault(Duration.ofSeconds(120))
					.legacyKey("bm.crp.topic.max-compaction-lag-ms")
					.legacyFile(CRP_LEGACY_FILE)
					.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Independent of KAFKA_TOPIC_PARTITION_COUNT; range from 1, default 8.
	 */
	public static final ConfigKey<Integer> CRP_TOPIC_PARTITION_COUNT =
			ConfigKey.builder()
					.path("infra/crp/topic/partition-count")
					.description("Number of partitions for the CRP directory entries Kafka topic")
					.type(ConfigType.INTEGER).staticDefault(8)
					.validator(ConfigValidator.range(1, Integer.MAX_VALUE))
					.legacyKey("bm.crp.topic.partition-count")
					.legacyFile(CRP_LEGACY_FILE)
					.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Not covered by the min-ISR cross-check, which only relates the general Kafka topic keys;
	 * range from 1, default 1.
	 */
	public static final ConfigKey<Integer> CRP_TOPIC_REPLICATION_FACTOR =
			ConfigKey.builder()
					.path("infra/crp/topic/replication-factor")
					.description("Replication factor for the CRP directory entries Kafka topic")
					.type(ConfigType.INTEGER).staticDefault(1)
					.validator(ConfigValidator.range(1, Integer.MAX_VALUE))
					.legacyKey("bm.crp.topic.replication-factor")
					.legacyFile(CRP_LEGACY_FILE)
					.scope(ConfigKey.ConfigScope.GLOBAL).build();

	// -------------------------------------------------------------------------
	// CRP — model consumer group
	// -------------------------------------------------------------------------

	public static final ConfigKey<String> CRP_MODEL_CONSUMER_GROUP_PREFIX =
			ConfigKey.builder()
					.path("infra/crp/model/consumer-group-prefix")
					.description("Kafka consumer group prefix used by the CRP model consumers")
					.type(ConfigType.STRING).staticDefault("crp-consumer-group")
					.legacyKey("bm.crp.model.consumer-group-prefix")
					.legacyFile(CRP_LEGACY_FILE)
					.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Default prefix "cons-slice" with no validator.
	 */
	public static final ConfigKey<String> CRP_MODEL_CLIENT_ID_PREFIX =
			ConfigKey.builder()
					.path("infra/crp/model/client-id-prefix")
					.description("Kafka client ID prefix used by the CRP model consumers")
					.type(ConfigType.STRING).staticDefault("cons-slice")
					.legacyKey("bm.crp.model.client-id-prefix")
					.legacyFile(CRP_LEGACY_FILE)
					.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * range from 1, default 8; the legacy key uses the singular "number-of-consumer".
	 */
	public static final ConfigKey<Integer> CRP_MODEL_NUMBER_OF_CONSUMERS =
			ConfigKey.builder()
					.path("infra/crp/model/number-of-consumers")
					.description("Number of Kafka consumer instances in the CRP model consumer group")
					.type(ConfigType.INTEGER).staticDefault(8)
					.validator(ConfigValidator.range(1, Integer.MAX_VALUE))
					.legacyKey("bm.crp.model.number-of-consumer")
					.legacyFile(CRP_LEGACY_FILE)
					.scope(ConfigKey.ConfigScope.GLOBAL).build();

	// -------------------------------------------------------------------------
	// CRP — Stream processor (Kafka Streams)
	// -------------------------------------------------------------------------

	public static final ConfigKey<Boolean> CRP_STREAM_ENFORCE_FOREST =
			ConfigKey.builder()
					.path("infra/crp/stream/enforce-forest")
					.description("Enforce forest topology constraints in the CRP Kafka Streams application")
					.type(ConfigType.BOOLEAN).staticDefault(true)
					.legacyKey("bm.crp.stream.enforce-forest")
					.legacyFile(CRP_LEGACY_FILE)
					.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Default "default-forest" with no validator; the enforce-forest flag above does not constrain
	 * it.
	 */
	public static final ConfigKey<String> CRP_STREAM_FOREST_ID =
			ConfigKey.builder()
					.path("infra/crp/stream/forest-id")
					.description("Identifier of the forest used by the CRP Kafka Streams topology")
					.type(ConfigType.STRING).staticDefault("default-forest")
					.legacyKey("bm.crp.stream.forest-id")
					.legacyFile(CRP_LEGACY_FILE)
					.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Default application id with no validator.
	 */
	public static final ConfigKey<String> CRP_STREAM_APPLICATION_ID =
			ConfigKey.builder()
					.path("infra/crp/stream/application-id")
					.description("Kafka Streams application ID for the CRP directory entries stream processor")
					.type(ConfigType.STRING).staticDefault("crp-dir-entries-stream")
					.legacyKey("bm.crp.stream.application-id")
					.legacyFile(CRP_LEGACY_FILE)
					.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * range from 1, default 8.
	 */
	public static final ConfigKey<Integer> CRP_STREAM_NUMBER_OF_THREADS =
			ConfigKey.builder()
					.path("infra/crp/stream/number-of-threads")
					.description("Number of stream processing threads in the CRP Kafka Streams application")
					.type(ConfigType.INTEGER).staticDefault(8)
					.validator(ConfigValidator.range(1, Integer.MAX_VALUE))
					.legacyKey("bm.crp.stream.number-of-threads")
					.legacyFile(CRP_LEGACY_FILE)
					.scope(ConfigKey.ConfigScope.GLOBAL).build();

	// -------------------------------------------------------------------------
	// CRP — Postfix maps service port
	// -------------------------------------------------------------------------

	public static final ConfigKey<Integer> CRP_POSTFIX_MAPS_PORT =
			ConfigKey.builder()
					.path("infra/crp/postfix-maps/port")
					.description("TCP port on which the CRP Postfix maps service listens")
					.type(ConfigType.INTEGER).staticDefault(25252)
					.validator(ConfigValidator.range(1, 65535))
					.legacyKey("bm.crp.postfixmaps.port")
					.legacyFile(CRP_LEGACY_FILE)
					.scope(ConfigKey.ConfigScope.GLOBAL).build();

	// -------------------------------------------------------------------------
	// CRP — milter
	// -------------------------------------------------------------------------

	public static final ConfigKey<Integer> CRP_MILTER_PORT =
			ConfigKey.builder()
					.path("infra/crp/milter/port")
					.description("TCP port on which the CRP milter listener accepts connections")
					.type(ConfigType.INTEGER).staticDefault(2500)
					.validator(ConfigValidator.range(1, 65535))
					.legacyKey("bm.crp.milter.port")
					.legacyFile(CRP_LEGACY_FILE)
					.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Same 2500 default as CRP_MILTER_PORT; unlike the proxy ports, no mustDiffer check is
	 * registered for this pair.
	 */
	public static final ConfigKey<Integer> CRP_MILTER_REMOTE_PORT =
			ConfigKey.builder()
					.path("infra/crp/milter/remote-port")
					.description("TCP port used by the CRP milter to reach the upstream milter service")
					.type(ConfigType.INTEGER).staticDefault(2500)
					.validator(ConfigValidator.range(1, 65535))
					.legacyKey("bm.crp.milter.remotePort")
					.legacyFile(CRP_LEGACY_FILE)
					.scope(ConfigKey.ConfigScope.GLOBAL).build();

	// -------------------------------------------------------------------------
	// CRP — health / graceful shutdown
	// -------------------------------------------------------------------------

	public static final ConfigKey<Integer> CRP_HEALTH_MODEL_LAG_MAX =
			ConfigKey.builder()
					.path("infra/crp/health/model-lag-max")
					.description("Maximum Kafka consumer offset lag (in messages) before the CRP model is considered unhealthy")
					.type(ConfigType.INTEGER).staticDefault(5_000)
					.legacyKey("bm.crp.health.model-lag-max")
					.legacyFile(CRP_LEGACY_FILE)
					.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Default 100000 against 5000 for the model lag; no validator or cross-check relates the two.
	 */
	public static final ConfigKey<Integer> CRP_HEALTH_STREAM_LAG_MAX =
			ConfigKey.builder()
					.path("infra/crp/health/stream-lag-max")
					.description("Maximum Kafka consumer offset lag (in messages) before the CRP stream processor is considered unhealthy")
					.type(ConfigType.INTEGER).staticDefault(100_000)
					.legacyKey("bm.crp.health.stream-lag-max")
					.legacyFile(CRP_LEGACY_FILE)
					.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Four-second default with no validator.
	 */
	public static final ConfigKey<Duration> CRP_HEALTH_GRACEFUL_SHUTDOWN_DELAY =
			ConfigKey.builder()
					.path("infra/crp/health/graceful-shutdown-delay")
					.description("How long the CRP waits for in-flight requests to complete before forcibly shutting down")
					.type(ConfigType.DURATION).staticDefault(Duration.ofSeconds(4))
					.legacyKey("bm.crp.health.graceful-shutdown-delay")
					.legacyFile(CRP_LEGACY_FILE)
					.scope(ConfigKey.ConfigScope.GLOBAL).build();

	// -------------------------------------------------------------------------
	// IxraLia – bm.ini configuration file
	// -------------------------------------------------------------------------

	public static final ConfigKey<String> BM_INI_CONFIG_PATH = ConfigKey.builder()
			.path("infra/bm-ini/config-path")
			.description(
					"Filesystem path of the bm.ini configuration file; corresponds to the " + "net.ixralia.ini.path JVM system property")
			.type(ConfigType.STRING).staticDefault("bm.ini").validator(ConfigValidator.notBlank())
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/** Legacy BM ini file named after the path of {@link #BM_INI_CONFIG_PATH}, wrapped in braces. */
	private static final Path BM_INI_LEGACY_FILE = Path.of("{" + BM_INI_CONFIG_PATH.path() + "}");

	/**
	 * Reads its legacy value from BM_INI_LEGACY_FILE, derived from BM_INI_CONFIG_PATH's path
	 * string, so BM_INI_CONFIG_PATH and that Path constant must both stay above this key. Legacy
	 * keys in this group are bare names without a prefix.
	 */
	public static final ConfigKey<String> BM_INI_DBTYPE = ConfigKey.builder()
			.path("infra/bm-ini/dbtype")
			.description("Database driver type used by the legacy connection pool (bm.ini)")
			.type(ConfigType.STRING).staticDefault("pgsql").validator(ConfigValidator.notBlank())
			.legacyKey("dbtype")
			.legacyFile(BM_INI_LEGACY_FILE)
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * notBlank rejects an empty database name; legacy key "db".
	 */
	public static final ConfigKey<String> BM_INI_DB = ConfigKey.builder()
			.path("infra/bm-ini/db")
			.description("Database name used by the legacy connection pool (bm.ini)")
			.type(ConfigType.STRING).staticDefault("bj").validator(ConfigValidator.notBlank())
			.legacyKey("db")
			.legacyFile(BM_INI_LEGACY_FILE)
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Single value checked with endpoint(), unlike the list keys that wrap endpoint() in allMatch.
	 */
	public static final ConfigKey<String> BM_INI_HOST = ConfigKey.builder()
			.path("infra/bm-ini/host")
			.description("PostgreSQL host used by the legacy connection pool (bm.ini)")
			.type(ConfigType.STRING).staticDefault("localhost").validator(ConfigValidator.endpoint())
			.legacyKey("host")
			.legacyFile(BM_INI_LEGACY_FILE)
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * range from 1, default 128; independent of PG_MAX_POOL_SIZE, and no cross-check compares the
	 * two.
	 */
	public static final ConfigKey<Integer> BM_INI_DBPOOLSIZE = ConfigKey.builder()
			.path("infra/bm-ini/dbpoolsize")
			.description("Maximum size of the legacy JDBC connection pool (bm.ini)")
			.type(ConfigType.INTEGER).staticDefault(128).validator(ConfigValidator.range(1, Integer.MAX_VALUE))
			.legacyKey("dbpoolsize")
			.legacyFile(BM_INI_LEGACY_FILE)
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Plain STRING with no validator.
	 */
	public static final ConfigKey<String> BM_INI_EXTERNAL_URL = ConfigKey.builder()
			.path("infra/bm-ini/external-url")
			.description("External URL of the IxraLia installation")
			.type(ConfigType.STRING).staticDefault("")
			.legacyKey("external-url")
			.legacyFile(BM_INI_LEGACY_FILE)
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	/**
	 * Single STRING rather than a list type, with no validator.
	 */
	public static final ConfigKey<String> BM_INI_OTHER_URLS = ConfigKey.builder()
			.path("infra/bm-ini/other-urls")
			.description("Additional URLs served by this IxraLia installation")
			.type(ConfigType.STRING).staticDefault("")
			.legacyKey("other-urls")
			.legacyFile(BM_INI_LEGACY_FILE)
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	// -------------------------------------------------------------------------
	// Metrics
	// -------------------------------------------------------------------------

	public static final ConfigKey<String> METRICS_SOCKETS_DIRECTORY = ConfigKey.builder()
			.path("infra/metrics/sockets-directory")
			.description("Directory containing the Unix domain sockets used to publish metrics")
			.type(ConfigType.STRING).staticDefault("/var/run/bm-metrics")
			.validator(ConfigValidator.notBlank())
			.legacyKey("bm.metrics.sockets.directory")
			.scope(ConfigKey.ConfigScope.PRODUCT).build();

	// -------------------------------------------------------------------------
	// SASL authentication daemon
	// -------------------------------------------------------------------------

	public static final ConfigKey<String> SASLAUTHD_SOCKET_PATH = ConfigKey.builder()
			.path("infra/saslauthd/socket-path")
			.description("Path to the saslauthd multiplexing Unix domain socket")
			.type(ConfigType.STRING).staticDefault("/var/run/saslauthd/mux")
			.validator(ConfigValidator.notBlank())
			.legacyKey("ysnp.sock")
			.scope(ConfigKey.ConfigScope.PRODUCT).build();

	// -------------------------------------------------------------------------
	// Nginx
	// -------------------------------------------------------------------------

	public static final ConfigKey<Integer> NGINX_WORKER_CONNECTIONS = ConfigKey.builder()
			.path("infra/nginx/worker-connections")
			.description("Maximum number of simultaneous connections per nginx worker process")
			.type(ConfigType.INTEGER).staticDefault(1024)
			.validator(ConfigValidator.range(1, Integer.MAX_VALUE))
			.legacyKey("nginx_worker_connections")
			.scope(ConfigKey.ConfigScope.GLOBAL).build();

	// -------------------------------------------------------------------------
	// ZooKeeper
	// -------------------------------------------------------------------------

	public static final ConfigKey<String> ZOOKEEPER_PARTICIPANT = ConfigKey.builder()
			.path("infra/zookeeper/participant")
			.description("Identifier advertised by this node in ZooKeeper leader-election participation")
			.type(ConfigType.STRING).staticDefault("unknown")
			.computedDefault("local hostname", () -> {
				// Supplier registered under the label "local hostname". It resolves the host name
				// each time it runs; the key also declares the static default "unknown".
				try {
					// getLocalHost throws UnknownHostException when the local host name cannot be
					// resolved to an address.
					return InetAddress.getLocalHost().getHostName();
				} catch (UnknownHostException e) {
					// Catches the checked exception so the supplier returns normally with null
					// instead of throwing; the notBlank validator is still attached to the key.
					return null;
				}
			})
			.validator(ConfigValidator.notBlank())
			.legacyKey("zk.participant")
			.scope(ConfigKey.ConfigScope.PRODUCT).build();

	// -------------------------------------------------------------------------
	// Static registration + cross-key validators
	// -------------------------------------------------------------------------

	static {
		// Runs once at class initialization, after every static field initializer above, so every
		// key constant and derived legacy Path is already set here. The section object is local
		// and is not kept after registration.
		final var keys = new InfraKeys();
		// Registration order differs from declaration order: the three flag-file keys come first.
		// Each new key must be added to this list as well as declared.
		keys.register(METRICS_DISABLED);
		keys.register(NETTY_EPOLL_DISABLED);
		keys.register(WEBDAV_NO_CHUNKED);
		keys.register(AUDITLOG_CONFIG_PATH);
		keys.register(KAFKA_BOOTSTRAP_SERVERS);
		keys.register(KAFKA_ZOOKEEPER_SERVERS);
		keys.register(KAFKA_PRODUCER_ACKS);
		keys.register(KAFKA_PRODUCER_BUFFER_MEMORY);
		keys.register(KAFKA_PRODUCER_MAX_RECORD_SIZE);
		keys.register(KAFKA_PRODUCER_BATCH_SIZE);
		keys.register(KAFKA_PRODUCER_LINGER);
		keys.register(KAFKA_CONSUMER_FETCH_MAX_WAIT);
		keys.register(KAFKA_CONSUMER_MAX_POLL_INTERVAL);
		keys.register(KAFKA_CONSUMER_POISON_PILL_STRATEGY);
		keys.register(KAFKA_TOPIC_PARTITION_COUNT);
		keys.register(KAFKA_TOPIC_REPLICATION_FACTOR);
		keys.register(KAFKA_TOPIC_MIN_ISR);
		keys.register(KAFKA_TOPIC_MAX_COMPACTION_LAG);
		keys.register(KAFKA_TOPIC_MAX_SEGMENT_DURATION);
		keys.register(AUDITLOG_ACTIVE);
		keys.register(AUDITLOG_DOMAIN_DATASTREAM_TEMPLATE);
		keys.register(AUDITLOG_STORE_SERVER);
		keys.register(AUDITLOG_STORE_PORT);
		keys.register(AUDITLOG_STORE_AUTH_MODE);
		keys.register(AUDITLOG_STORE_AUTH_USER);
		keys.register(AUDITLOG_STORE_AUTH_PASSWORD);
		keys.register(AUDITLOG_KAFKA_SEGMENT_TTL);
		keys.register(AUDITLOG_KAFKA_AUDIT_TTL);
		keys.register(AUDITLOG_KAFKA_SEGMENT_ROLL_SIZE);
		keys.register(SCYLLA_NODES);
		keys.register(ETCD_MAX_TXN_OPS);
		keys.register(ETCD_PREFETCH);
		keys.register(ETCD_TRANSACTION_MAX_RETRIES);
		keys.register(ETCD_TRANSACTION_TIMEOUT);
		keys.register(ETCD_TRANSACTION_RETRY_DELAY);
		keys.register(ETCD_OPERATION_TIMEOUT);
		keys.register(PG_SOCKET_DIRECTORY);
		keys.register(PG_STARTUP_TIMEOUT);
		keys.register(PG_MAX_LIFETIME);
		keys.register(PG_MAX_POOL_SIZE);
		keys.register(PG_SSL_MODE);
		keys.register(PG_PREPARED_STATEMENT_CACHE_QUERIES);
		keys.register(PG_PREPARED_STATEMENT_CACHE_SIZE_MIB);
		keys.register(PG_PREFER_QUERY_MODE);
		keys.register(PG_DEFAULT_ROW_FETCH_SIZE);
		keys.register(PG_APPLICATION_NAME);
		keys.register(PG_REWRITE_BATCHED_INSERTS);
		keys.register(PG_PREPARE_THRESHOLD);
		keys.register(PG_LEAK_DETECTION_ENABLED);
		keys.register(PG_LEAK_DETECTION_THRESHOLD);
		keys.register(PG_IDLE_TIMEOUT);
		keys.register(PG_MIN_IDLE_CONNECTIONS);
		keys.register(PG_PASSWORD);
		keys.register(CASSANDRA_PORT_TIMEOUT);
		keys.register(CASSANDRA_REQUEST_TIMEOUT);
		keys.register(SCALITY_MAX_CONNECTIONS_PER_HOST);
		keys.register(SCALITY_MAX_CONNECTIONS);
		keys.register(SCALITY_PARALLELISM);
		keys.register(SCALITY_TCP_NODELAY);
		keys.register(SCALITY_FOLLOW_REDIRECT);
		keys.register(SCALITY_MAX_REDIRECTS);
		keys.register(SCALITY_MAX_RETRY);
		keys.register(SCALITY_REQUEST_TIMEOUT);
		keys.register(SCALITY_CONNECT_TIMEOUT);
		keys.register(SCALITY_IDLE_TIMEOUT);
		keys.register(SCALITY_USER_AGENT);
		keys.register(ES_CLIENT_CONNECT_TIMEOUT);
		keys.register(ES_CLIENT_SOCKET_TIMEOUT);
		keys.register(ES_CLIENT_CONNECTION_REQUEST_TIMEOUT);
		keys.register(ES_CLIENT_MAX_CONNECTIONS);
		keys.register(ES_CLIENT_RETRY_ENABLED);
		keys.register(ES_CLIENT_RETRY_COUNT);
		keys.register(ES_CLIENT_RETRY_DELAY);
		keys.register(ES_CLIENT_RETRY_MULTIPLIER);
		keys.register(ES_CLIENT_FAILOVER_PROBE_POLL_INTERVAL);
		keys.register(ES_CLIENT_FAILOVER_PROBE_REQUEST_TIMEOUT);
		keys.register(ES_INDEXATION_ALIAS_RING_MODE);
		keys.register(ES_INDEXATION_ALIAS_RING_COUNT_MULTIPLIER);
		keys.register(ES_MAINTENANCE_ADD_SHARD_ENABLED);
		keys.register(ES_MAINTENANCE_ADD_SHARD_REFRESH_DURATION_THRESHOLD);
		keys.register(ES_MAINTENANCE_DELETED_DOC_THRESHOLD);
		keys.register(ES_MAINTENANCE_REBALANCE_ENABLED);
		keys.register(ES_MAINTENANCE_REBALANCE_RATIO_HIGH);
		keys.register(ES_MAINTENANCE_REBALANCE_RATIO_LOW);
		keys.register(ES_MAINTENANCE_REBALANCE_THRESHOLD_HIGH);
		keys.register(ES_MAINTENANCE_REBALANCE_THRESHOLD_LOW);
		keys.register(ES_MAINTENANCE_REBALANCE_STRATEGY);
		keys.register(ES_MEMLOCK);
		keys.register(SDS_S3_MAX_CONNECTIONS);
		keys.register(SDS_S3_TCP_KEEP_ALIVE);
		keys.register(SDS_S3_MAX_IDLE_TIME);
		keys.register(SDS_S3_ACQUISITION_TIMEOUT);
		keys.register(SDS_WRITE_TIMEOUT);
		keys.register(SDS_READ_TIMEOUT);
		keys.register(SDS_SYNC_QUEUE_ROOT);
		keys.register(CRP_PROXY_PORT);
		keys.register(CRP_PROXY_WEBSOCKET_PORT);
		keys.register(CRP_PROXY_KEEP_ALIVE);
		keys.register(CRP_PROXY_TCP_KEEP_ALIVE);
		keys.register(CRP_PROXY_TCP_NO_DELAY);
		keys.register(CRP_PROXY_TCP_FAST_OPEN);
		keys.register(CRP_PROXY_TCP_QUICKACK);
		keys.register(CRP_PROXY_SERVER_PROXY_PROTOCOL);
		keys.register(CRP_PROXY_ALPN);
		keys.register(CRP_PROXY_HTTP2_MAX_STREAMS);
		keys.register(CRP_PROXY_ACCEPT_BACKLOG);
		keys.register(CRP_PROXY_MAX_POOL_SIZE);
		keys.register(CRP_PROXY_MAX_WEB_SOCKETS);
		keys.register(CRP_SSL_ACTIVE);
		keys.register(CRP_SSL_ENGINE);
		keys.register(CRP_SSL_USE_ALPN);
		keys.register(CRP_SSL_VERIFY_HOST);
		keys.register(CRP_SSL_TRUST_ALL);
		keys.register(CRP_TOPIC_NAME_SUFFIX);
		keys.register(CRP_TOPIC_COMPRESSION_TYPE);
		keys.register(CRP_TOPIC_CLEANUP_POLICY);
		keys.register(CRP_TOPIC_MAX_COMPACTION_LAG);
		keys.register(CRP_TOPIC_PARTITION_COUNT);
		keys.register(CRP_TOPIC_REPLICATION_FACTOR);
		keys.register(CRP_MODEL_CONSUMER_GROUP_PREFIX);
		keys.register(CRP_MODEL_CLIENT_ID_PREFIX);
		keys.register(CRP_MODEL_NUMBER_OF_CONSUMERS);
		keys.register(CRP_STREAM_ENFORCE_FOREST);
		keys.register(CRP_STREAM_FOREST_ID);
		keys.register(CRP_STREAM_APPLICATION_ID);
		keys.register(CRP_STREAM_NUMBER_OF_THREADS);
		keys.register(CRP_POSTFIX_MAPS_PORT);
		keys.register(CRP_MILTER_PORT);
		keys.register(CRP_MILTER_REMOTE_PORT);
		keys.register(CRP_HEALTH_MODEL_LAG_MAX);
		keys.register(CRP_HEALTH_STREAM_LAG_MAX);
		keys.register(CRP_HEALTH_GRACEFUL_SHUTDOWN_DELAY);
		keys.register(BM_INI_CONFIG_PATH);
		keys.register(BM_INI_DBTYPE);
		keys.register(BM_INI_DB);
		keys.register(BM_INI_HOST);
		keys.register(BM_INI_DBPOOLSIZE);
		keys.register(BM_INI_EXTERNAL_URL);
		keys.register(BM_INI_OTHER_URLS);
		keys.register(METRICS_SOCKETS_DIRECTORY);
		keys.register(SASLAUTHD_SOCKET_PATH);
		keys.register(NGINX_WORKER_CONNECTIONS);
		// Last registration; the cross-validators below refer only to keys registered above.
		keys.register(ZOOKEEPER_PARTICIPANT);

		// Adds sixteen cross-key constraints to the shared index. mustBeGreater(a, b, strict)
		// requires a > b when strict is true and a ≥ b when it is false. For example, replication
		// factor 1 with min ISR 1 passes non-strict, but a strict check with equal values fails.
		// mustBeSetOrUnsetTogether rejects exactly one of the pair being set. mustDiffer rejects
		// equal values.
		final var index = ConfigKeyIndex.get();

		// --- Kafka: topic sizing ------------------------------------------------

		// minIsr must not exceed the replication factor
		index.registerCrossValidator(ConfigCrossValidator.mustBeGreater(
				KAFKA_TOPIC_REPLICATION_FACTOR, KAFKA_TOPIC_MIN_ISR, /* strict= */false));

		// --- Auditlog ---------------------------------------------------

		// audit retention must exceed segment TTL
		index.registerCrossValidator(ConfigCrossValidator.mustBeGreater(
				AUDITLOG_KAFKA_AUDIT_TTL, AUDITLOG_KAFKA_SEGMENT_TTL, /* strict= */true));

		// auditlog-store-server and auditlog-store-port must be set or unset together
		index.registerCrossValidator(ConfigCrossValidator.mustBeSetOrUnsetTogether(
				AUDITLOG_STORE_SERVER, AUDITLOG_STORE_PORT));

		// --- Kafka: buffer sizing -----------------------------------------------

		// buffer memory must exceed the max record size
		index.registerCrossValidator(ConfigCrossValidator.mustBeGreater(
				KAFKA_PRODUCER_BUFFER_MEMORY, KAFKA_PRODUCER_MAX_RECORD_SIZE, /* strict= */true));

		// --- PostgreSQL pool sizing ----------------------------------------------

		// maxPoolSize must be at least minIdleConnections
		index.registerCrossValidator(ConfigCrossValidator.mustBeGreater(
				PG_MAX_POOL_SIZE, PG_MIN_IDLE_CONNECTIONS, /* strict= */false));

		// maxLifetime must exceed idleTimeout
		index.registerCrossValidator(ConfigCrossValidator.mustBeGreater(
				PG_MAX_LIFETIME, PG_IDLE_TIMEOUT, /* strict= */true));

		// --- etcd: transaction timeout vs retry delay -------------------------------

		// transaction timeout must be greater than the base delay between retries
		index.registerCrossValidator(ConfigCrossValidator.mustBeGreater(
				ETCD_TRANSACTION_TIMEOUT, ETCD_TRANSACTION_RETRY_DELAY, /* strict= */true));

		// transaction timeout must exceed the per-operation timeout
		index.registerCrossValidator(ConfigCrossValidator.mustBeGreater(
				ETCD_TRANSACTION_TIMEOUT, ETCD_OPERATION_TIMEOUT, /* strict= */true));

		// --- Scality: connections-per-host vs total -----------------------------------

		// total max-connections must be >= connections-per-host
		index.registerCrossValidator(ConfigCrossValidator.mustBeGreater(
				SCALITY_MAX_CONNECTIONS, SCALITY_MAX_CONNECTIONS_PER_HOST, /* strict= */false));

		// request-timeout must exceed connect-timeout
		index.registerCrossValidator(ConfigCrossValidator.mustBeGreater(
				SCALITY_REQUEST_TIMEOUT, SCALITY_CONNECT_TIMEOUT, /* strict= */true));

		// --- SDS: timeouts vs acquisition ------------------------------------------

		// write-timeout must exceed s3-acquisition-timeout
		index.registerCrossValidator(ConfigCrossValidator.mustBeGreater(
				SDS_WRITE_TIMEOUT, SDS_S3_ACQUISITION_TIMEOUT, /* strict= */true));

		// read-timeout must exceed s3-acquisition-timeout
		index.registerCrossValidator(ConfigCrossValidator.mustBeGreater(
				SDS_READ_TIMEOUT, SDS_S3_ACQUISITION_TIMEOUT, /* strict= */true));

		// --- Elasticsearch: socket-timeout vs connect-timeout --------------------------

		// socket-timeout must exceed connect-timeout
		index.registerCrossValidator(ConfigCrossValidator.mustBeGreater(
				ES_CLIENT_SOCKET_TIMEOUT, ES_CLIENT_CONNECT_TIMEOUT, /* strict= */true));

		// --- Elasticsearch: rebalance thresholds -----------------------------------------

		// high threshold must exceed low threshold
		index.registerCrossValidator(ConfigCrossValidator.mustBeGreater(
				ES_MAINTENANCE_REBALANCE_THRESHOLD_HIGH, ES_MAINTENANCE_REBALANCE_THRESHOLD_LOW, /* strict= */true));

		// --- CRP: proxy pool vs websocket limit --------------------------------------------

		// max-pool-size must be at least max-web-sockets
		index.registerCrossValidator(ConfigCrossValidator.mustBeGreater(
				CRP_PROXY_MAX_POOL_SIZE, CRP_PROXY_MAX_WEB_SOCKETS, /* strict= */false));

		// CRP proxy HTTP port and WebSocket port must be distinct
		index.registerCrossValidator(ConfigCrossValidator.mustDiffer(CRP_PROXY_PORT, CRP_PROXY_WEBSOCKET_PORT));
	}
}
