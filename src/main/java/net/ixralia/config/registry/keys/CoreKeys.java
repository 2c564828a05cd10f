/*
 * Declares the configuration keys of the core section as public static ConfigKey constants, each
 * built with a path under core/, a description, a type, a static default and, where needed, a
 * computed default, a validator, a legacy source and a scope. Legacy sources come in three forms:
 * a legacy key with a legacy file, a legacy key alone, or a flag file marked with legacyFlagFile()
 * and no key. Java runs static initializers in textual order, so every key is built before the
 * closing static block runs. That block creates the one CoreKeys instance for section "core" and
 * registers each key through KeysSection.register. It then adds three cross-validators to the
 * shared ConfigKeyIndex: two chain the mmap-pool sizes in order, and one ties the long-polling
 * timeout to the notification wait.
 */
package net.ixralia.config.registry.keys;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Optional;

import net.ixralia.config.registry.schema.ConfigCrossValidator;
import net.ixralia.config.registry.schema.ConfigKey;
import net.ixralia.config.registry.schema.ConfigKey.ConfigScope;
import net.ixralia.config.registry.schema.ConfigKeyIndex;
import net.ixralia.config.registry.schema.ConfigType;
import net.ixralia.config.registry.schema.ConfigValidator;

/**
 * Core-module configuration keys ({@code core/*}) with their static and computed defaults.
 *
 * <p>Class initializer: registers every key of this section, then registers the cross-validators
 * on the {@link ConfigKeyIndex}.
 */
public final class CoreKeys extends KeysSection {

  /**
   * Private, so the static block below makes the only instance; it is used just to register this
   * section's keys.
   */
  private CoreKeys() {
    // Passes the section name "core" to KeysSection, matching the core/ prefix that every key path
    // in this class uses.
    super(SECTION);
  }

  /**
   * A compile-time constant, so reading CoreKeys.SECTION from another class is inlined and does
   * not by itself trigger this class's initialization or the key registrations.
   */
  public static final String SECTION = "core";

  /**
   * Path of the core.conf file; corresponds to the {@code core.config.path} JVM system property.
   * Declared without a legacy source.
   */
  public static final ConfigKey<String> CORE_CONFIG_PATH = ConfigKey.builder()
    .path("core/config-path")
    .description("Filesystem path of the core.conf configuration file; corresponds to the "
      + "core.config.path JVM system property")
    .type(ConfigType.STRING).staticDefault("core.conf").validator(ConfigValidator.notBlank())
    .scope(ConfigScope.GLOBAL)
    .build();

  /** Legacy target file for the {@code core.*} legacy-source keys. */
  public static final Path CORE_CONF_LEGACY_FILE =
    Path.of("{" + CORE_CONFIG_PATH.path() + "}");

  /* ── Pools, I/O, index and outbox keys ─────────────────────────────────────── */

  public static final ConfigKey<Integer> POOL_TASKS_SIZE = ConfigKey.builder()
    .path("core/pool/tasks/size")
    .description("Size of the thread pool used to execute TaskRef operations")
    .type(ConfigType.INTEGER).staticDefault(16).validator(ConfigValidator.range(1, Integer.MAX_VALUE))
    .legacyKey("core.pool.tasks.size").legacyFile(CORE_CONF_LEGACY_FILE)
    .scope(ConfigScope.PRODUCT)
    .build();

  /**
   * Has a legacy key but no legacy file, unlike its core.conf neighbours, so its legacy value is
   * looked up without CORE_CONF_LEGACY_FILE.
   */
  public static final ConfigKey<String> POOL_TASKS_QUEUES_ROOT = ConfigKey.builder()
    .path("core/pool/tasks/queues-root")
    .description("Filesystem directory where the Chronicle task queues are stored on disk")
    .type(ConfigType.STRING).staticDefault("/var/cache/bm-core/tasks-queues")
    .validator(ConfigValidator.notBlank())
    .legacyKey("chronicle.queues.root")
    .scope(ConfigScope.PRODUCT)
    .build();

  /**
   * Like the other Duration keys in this class, it declares no validator, so only the DURATION
   * type constrains the value.
   */
  public static final ConfigKey<Duration> POOL_TASKS_COMPLETED_TIMEOUT = ConfigKey.builder()
    .path("core/pool/tasks/completed-timeout")
    .description("How long a completed task result is kept before being flushed")
    .type(ConfigType.DURATION).staticDefault(Duration.ofMinutes(10))
    .legacyKey("core.pool.tasks.completed-timeout").legacyFile(CORE_CONF_LEGACY_FILE)
    .scope(ConfigScope.PRODUCT)
    .build();

  /**
   * Default of 20 seconds; no validator bounds it.
   */
  public static final ConfigKey<Duration> POOL_EXECUTOR_COMPLETION_TIMEOUT = ConfigKey.builder()
    .path("core/pool/executor/completion-timeout")
    .description("Timeout before the REST executor pool considers a request timed out")
    .type(ConfigType.DURATION).staticDefault(Duration.ofSeconds(20))
    .legacyKey("core.pool.executor.completion-timeout").legacyFile(CORE_CONF_LEGACY_FILE)
    .scope(ConfigScope.PRODUCT)
    .build();

  /**
   * Carries both a static default of 4 and a computed default, and the label string "CPU × 2 + 2"
   * must match the lambda. availableProcessors() is read each time the supplier is called, not at
   * class load. For example, 8 CPUs give 8 × 2 + 2 = 18.
   */
  public static final ConfigKey<Integer> POOL_WORKER_SIZE = ConfigKey.builder()
    .path("core/pool/worker/size")
    .description("Size of the Vert.x worker thread pool")
    .type(ConfigType.INTEGER).staticDefault(4)
    .computedDefault("CPU × 2 + 2", () -> Runtime.getRuntime().availableProcessors() * 2 + 2)
    .validator(ConfigValidator.range(1, Integer.MAX_VALUE))
    .legacyKey("core.pool.worker.size").legacyFile(CORE_CONF_LEGACY_FILE)
    .scope(ConfigScope.PRODUCT)
    .build();

  /**
   * The computed default never goes below 30: 8 CPUs give max(16, 30) = 30, while 24 CPUs give
   * max(48, 30) = 48. The static default stays 2, and both must pass range(1, Integer.MAX_VALUE).
   */
  public static final ConfigKey<Integer> POOL_EXECUTOR_SIZE = ConfigKey.builder()
    .path("core/pool/executor/size")
    .description("Size of the blocking REST executor thread pool")
    .type(ConfigType.INTEGER).staticDefault(2)
    .computedDefault("max(CPU × 2, 30)", () -> Math.max(Runtime.getRuntime().availableProcessors() * 2, 30))
    .validator(ConfigValidator.range(1, Integer.MAX_VALUE))
    .legacyKey("core.pool.executor.size").legacyFile(CORE_CONF_LEGACY_FILE)
    .scope(ConfigScope.PRODUCT)
    .build();

  /**
   * 128 KiB is 131072 bytes.
   */
  public static final ConfigKey<Long> IO_WRITE_BUFFER = ConfigKey.builder()
    .path("core/io/write-buffer")
    .description("Internal write buffer size for core I/O operations")
    .type(ConfigType.SIZE).staticDefault(128 * ConfigType.KB)
    .legacyKey("core.io.write-buffer").legacyFile(CORE_CONF_LEGACY_FILE)
    .scope(ConfigScope.GLOBAL)
    .build();

  /**
   * range(1, Integer.MAX_VALUE) rejects 0 and negative values; the default 16 passes.
   */
  public static final ConfigKey<Integer> INDEX_CONCURRENCY = ConfigKey.builder()
    .path("core/index/concurrency")
    .description("Maximum number of index operations running concurrently")
    .type(ConfigType.INTEGER).staticDefault(16)
    .validator(ConfigValidator.range(1, Integer.MAX_VALUE))
    .legacyKey("core.index.concurrency").legacyFile(CORE_CONF_LEGACY_FILE)
    .scope(ConfigScope.PRODUCT)
    .build();

  /**
   * Minimum 1, so a slice of 0 is rejected; the default loads 5000 IDs per iteration.
   */
  public static final ConfigKey<Integer> TX_OUTBOX_FLUSHER_SLICE = ConfigKey.builder()
    .path("core/tx-outbox/flusher/slice")
    .description("Number of item IDs loaded per outbox flusher iteration")
    .type(ConfigType.INTEGER).staticDefault(5000).validator(ConfigValidator.range(1, Integer.MAX_VALUE))
    .legacyKey("core.tx-outbox.flusher.slice").legacyFile(CORE_CONF_LEGACY_FILE)
    .scope(ConfigScope.GLOBAL)
    .build();

  /**
   * Same lower bound of 1 as the slice key; the default is 25 loads per batch.
   */
  public static final ConfigKey<Integer> TX_OUTBOX_FLUSHER_MGET = ConfigKey.builder()
    .path("core/tx-outbox/flusher/mget")
    .description("Maximum number of key/value loads per outbox flusher batch")
    .type(ConfigType.INTEGER).staticDefault(25).validator(ConfigValidator.range(1, Integer.MAX_VALUE))
    .legacyKey("core.tx-outbox.flusher.mget").legacyFile(CORE_CONF_LEGACY_FILE)
    .scope(ConfigScope.GLOBAL)
    .build();

  /** Legacy source: the flag file {@code tx_outbox.disabled}. */
  public static final ConfigKey<Boolean> TX_OUTBOX_DISABLED = ConfigKey.builder()
    .path("core/tx-outbox/disabled")
    .description("Disable writes to the Kafka transactional outbox")
    .type(ConfigType.BOOLEAN).staticDefault(false)
    .legacyFile(Path.of("tx_outbox.disabled")).legacyFlagFile()
    .scope(ConfigScope.GLOBAL)
    .build();

  /* ── Sessions and Redis keys ──────────────────────────────────────────────── */

  public static final ConfigKey<Duration> SESSIONS_IDLE_TIMEOUT = ConfigKey.builder()
    .path("core/sessions/idle-timeout")
    .description("Duration after which an idle session is invalidated")
    .type(ConfigType.DURATION).staticDefault(Duration.ofMinutes(20))
    .legacyKey("core.sessions.idle-timeout").legacyFile(CORE_CONF_LEGACY_FILE)
    .scope(ConfigScope.GLOBAL)
    .build();

  /**
   * notBlank() rejects empty and whitespace-only paths.
   */
  public static final ConfigKey<String> SESSIONS_STORAGE_PATH = ConfigKey.builder()
    .path("core/sessions/storage-path")
    .description("Filesystem path where sessions are stored on disk")
    .type(ConfigType.STRING).staticDefault("/var/cache/bm-core/sessions")
    .validator(ConfigValidator.notBlank())
    .legacyKey("core.sessions.storage-path").legacyFile(CORE_CONF_LEGACY_FILE)
    .scope(ConfigScope.PRODUCT)
    .build();

  /**
   * The legacy key core.database.redis.socket-path does not follow the new path's naming, so both
   * must be kept when renaming.
   */
  public static final ConfigKey<String> REDIS_SOCKET_PATH = ConfigKey.builder()
    .path("core/redis/socket-path")
    .description("Path to the KeyDB/Redis Unix domain socket")
    .type(ConfigType.STRING).staticDefault("/var/run/keydb/keydb.sock")
    .validator(ConfigValidator.notBlank())
    .legacyKey("core.database.redis.socket-path").legacyFile(CORE_CONF_LEGACY_FILE)
    .scope(ConfigScope.PRODUCT)
    .build();

  /* ── Data-protection keys ─────────────────────────────────────────────────── */

  public static final ConfigKey<Boolean> DATAPROTECT_PG_DUMP_ENABLED = ConfigKey.builder()
    .path("core/dataprotect/postgresql-dump-enabled")
    .description("Enable PostgreSQL dump as part of the IxraLia backup")
    .type(ConfigType.BOOLEAN).staticDefault(true)
    .legacyKey("core.dataprotect.postgresql-dump-enabled").legacyFile(CORE_CONF_LEGACY_FILE)
    .scope(ConfigScope.GLOBAL)
    .build();

  /**
   * Defaults to false, while the plain dump key above defaults to true.
   */
  public static final ConfigKey<Boolean> DATAPROTECT_PG_DUMP_WITH_KAFKA_ENABLED = ConfigKey.builder()
    .path("core/dataprotect/postgresql-dump-with-kafka-enabled")
    .description("Include Kafka state in the PostgreSQL backup")
    .type(ConfigType.BOOLEAN).staticDefault(false)
    .legacyKey("core.dataprotect.postgresql-dump-with-kafka-enabled")
    .legacyFile(CORE_CONF_LEGACY_FILE).scope(ConfigScope.GLOBAL)
    .build();

  /**
   * range(0, 23) is inclusive at both ends, so 0 and 23 pass and 24 is rejected. The legacy key
   * ends in backup-individual-part-time, not start-hour.
   */
  public static final ConfigKey<Integer> DATAPROTECT_BACKUP_INDIVIDUAL_START_HOUR = ConfigKey.builder()
    .path("core/dataprotect/backup-individual-start-hour")
    .description("Hour of day at which the individual-data backup phase starts (0-23)")
    .type(ConfigType.INTEGER).staticDefault(4).validator(ConfigValidator.range(0, 23))
    .legacyKey("core.dataprotect.backup-individual-part-time").legacyFile(CORE_CONF_LEGACY_FILE)
    .scope(ConfigScope.GLOBAL)
    .build();

  /**
   * Same 0–23 inclusive bound as the individual start hour; the default 22 passes. Its legacy key
   * uses the part-time naming too.
   */
  public static final ConfigKey<Integer> DATAPROTECT_BACKUP_SDS_START_HOUR = ConfigKey.builder()
    .path("core/dataprotect/backup-sds-start-hour")
    .description("Hour of day at which the SDS backup phase starts (0-23)")
    .type(ConfigType.INTEGER).staticDefault(22).validator(ConfigValidator.range(0, 23))
    .legacyKey("core.dataprotect.backup-sds-part-time").legacyFile(CORE_CONF_LEGACY_FILE)
    .scope(ConfigScope.GLOBAL)
    .build();

  /**
   * Declares no validator, unlike the concurrency key below, so only the INTEGER type constrains
   * the value.
   */
  public static final ConfigKey<Integer> DATAPROTECT_SDS_DOWNLOAD_RETRIES = ConfigKey.builder()
    .path("core/dataprotect/sds-download-retries")
    .description("Number of retries when downloading a file from the SDS during backup restore")
    .type(ConfigType.INTEGER).staticDefault(8)
    .legacyKey("core.dataprotect.sds-download-retries").legacyFile(CORE_CONF_LEGACY_FILE)
    .scope(ConfigScope.GLOBAL)
    .build();

  /**
   * Minimum 1, so at least one download runs at a time; the default is 64.
   */
  public static final ConfigKey<Integer> DATAPROTECT_SDS_DOWNLOAD_CONCURRENCY = ConfigKey.builder()
    .path("core/dataprotect/sds-download-concurrency")
    .description("Number of parallel SDS downloads during backup restore")
    .type(ConfigType.INTEGER).staticDefault(64).validator(ConfigValidator.range(1, Integer.MAX_VALUE))
    .legacyKey("core.dataprotect.sds-download-concurrency").legacyFile(CORE_CONF_LEGACY_FILE)
    .scope(ConfigScope.GLOBAL)
    .build();

  /* ── ACL notification and clone keys ──────────────────────────────────────── */

  public static final ConfigKey<Integer> ACL_NOTIFICATION_QUEUE_SIZE = ConfigKey.builder()
    .path("core/acl-notification/queue-size")
    .description("Capacity of the in-memory queue for ACL-change notification events")
    .type(ConfigType.INTEGER).staticDefault(65535)
    .legacyKey("core.aclChangedNotification.queue-size").legacyFile(CORE_CONF_LEGACY_FILE)
    .scope(ConfigScope.GLOBAL)
    .build();

  /**
   * A Duration of one minute with no validator.
   */
  public static final ConfigKey<Duration> ACL_NOTIFICATION_DELAY = ConfigKey.builder()
    .path("core/acl-notification/delay")
    .description("Debounce delay before dispatching a batch of ACL-change notifications")
    .type(ConfigType.DURATION).staticDefault(Duration.ofMinutes(1))
    .legacyKey("core.aclChangedNotification.delay").legacyFile(CORE_CONF_LEGACY_FILE)
    .scope(ConfigScope.GLOBAL)
    .build();

  /**
   * Typed as a list of strings through ConfigType.listOf. The default List.of() is an empty,
   * unmodifiable list, so no entries are skipped unless configured.
   */
  public static final ConfigKey<List<String>> CLONE_BROKEN_DIR_ENTRY_UIDS = ConfigKey.builder()
    .path("core/clone/broken-dir-entry-uids")
    .description("UIDs of directory entries to skip completely when cloning from Kafka")
    .type(ConfigType.listOf(ConfigType.STRING)).staticDefault(List.of())
    .legacyKey("core.clone.broken-dir-entry-uids").legacyFile(CORE_CONF_LEGACY_FILE)
    .scope(ConfigScope.GLOBAL)
    .build();

  /* ── MAPI and REST keys ───────────────────────────────────────────────────── */

  public static final ConfigKey<Long> MAPI_FAST_TRANSFER_BYTES_PER_SECOND = ConfigKey.builder()
    .path("core/mapi/fast-transfer/bytes-per-second")
    .description("Throughput cap for MAPI fast-transfer operations")
    .type(ConfigType.SIZE).staticDefault(5 * ConfigType.MB)
    .legacyKey("mapi.fast-transfer.bytes-per-second").legacyFile(CORE_CONF_LEGACY_FILE)
    .scope(ConfigScope.GLOBAL)
    .build();

  /**
   * Per its description, 0 disables the limit and a positive value caps it; no validator is
   * declared.
   */
  public static final ConfigKey<Integer> MAPI_FAST_TRANSFER_TOP_N = ConfigKey.builder()
    .path("core/mapi/fast-transfer/top-n")
    .description("When positive, limits the initial sync to the N most recent items; 0 disables the limit")
    .type(ConfigType.INTEGER).staticDefault(0)
    .legacyKey("mapi.fast-transfer.top-n").legacyFile(CORE_CONF_LEGACY_FILE)
    .scope(ConfigScope.GLOBAL)
    .build();

  /**
   * Same 0-disables convention as top-n, with no validator.
   */
  public static final ConfigKey<Integer> MAPI_FAST_TRANSFER_BACKFILL_M = ConfigKey.builder()
    .path("core/mapi/fast-transfer/backfill-m")
    .description("When positive, adds at most M missing items to the sync scope on delta syncs; 0 disables backfill")
    .type(ConfigType.INTEGER).staticDefault(0)
    .legacyKey("mapi.fast-transfer.backfill-m").legacyFile(CORE_CONF_LEGACY_FILE)
    .scope(ConfigScope.GLOBAL)
    .build();

  /**
   * Takes a legacy key with no legacy file. It is the second operand of the cross-validator at the
   * end of the static block, which compares it with MAPI_TIMEOUT_LONG_POLLING; both defaults are
   * five minutes.
   */
  public static final ConfigKey<Duration> MAPI_NOTIFICATION_WAIT = ConfigKey.builder()
    .path("core/mapi/notification-wait")
    .description("Maximum time a MAPI notification request waits for events before returning empty")
    .type(ConfigType.DURATION).staticDefault(Duration.ofMinutes(5))
    .legacyKey("notif.wait.millis").scope(ConfigScope.PRODUCT)
    .build();

  /**
   * First operand of the mustBeGreater cross-validator against MAPI_NOTIFICATION_WAIT, so changing
   * either default affects that check.
   */
  public static final ConfigKey<Duration> MAPI_TIMEOUT_LONG_POLLING = ConfigKey.builder()
    .path("core/mapi/timeout/long-polling")
    .description("Request timeout applied to long-polling MAPI operations")
    .type(ConfigType.DURATION).staticDefault(Duration.ofMinutes(5))
    .legacyKey("mapi.timeout.long-polling").legacyFile(CORE_CONF_LEGACY_FILE)
    .scope(ConfigScope.PRODUCT)
    .build();

  /**
   * Two minutes by default, shorter than the long-polling timeout; no cross-validator covers this
   * key.
   */
  public static final ConfigKey<Duration> MAPI_TIMEOUT_NOT_LONG_POLLING = ConfigKey.builder()
    .path("core/mapi/timeout/not-long-polling")
    .description("Request timeout applied to non-long-polling MAPI operations")
    .type(ConfigType.DURATION).staticDefault(Duration.ofMinutes(2))
    .legacyKey("mapi.timeout.not-long-polling").legacyFile(CORE_CONF_LEGACY_FILE)
    .scope(ConfigScope.PRODUCT)
    .build();

  /**
   * Sixty seconds by default, with no validator.
   */
  public static final ConfigKey<Duration> MAPI_TIMEOUT_PREPARE = ConfigKey.builder()
    .path("core/mapi/timeout/prepare")
    .description("Timeout applied to the MAPI prepare phase")
    .type(ConfigType.DURATION).staticDefault(Duration.ofSeconds(60))
    .legacyKey("mapi.timeout.prepare").legacyFile(CORE_CONF_LEGACY_FILE)
    .scope(ConfigScope.PRODUCT)
    .build();

  /**
   * range(1, 65535) covers the valid TCP port numbers, so 0 and 65536 are rejected. Like the
   * queues root, it has a legacy key but no legacy file.
   */
  public static final ConfigKey<Integer> REST_VERTICLE_PORT = ConfigKey.builder()
    .path("core/rest/verticle-port")
    .description("TCP port on which the core REST verticle listens")
    .type(ConfigType.INTEGER).staticDefault(8090)
    .validator(ConfigValidator.range(1, 65535))
    .legacyKey("bm.rest.net.verticle.port")
    .scope(ConfigScope.PRODUCT)
    .build();

  /* ── Flag-file keys ───────────────────────────────────────────────────────── */

  /** Legacy flag file ({@code no.ews}). */
  public static final ConfigKey<Boolean> MAPI_NO_EWS = ConfigKey.builder()
    .path("core/mapi/no-ews")
    .description("Disable the EWS (Exchange Web Services) protocol endpoint")
    .type(ConfigType.BOOLEAN).staticDefault(false)
    .legacyFile(Path.of("no.ews")).legacyFlagFile()
    .scope(ConfigScope.GLOBAL)
    .build();

  /** Legacy flag file ({@code /etc/bm-mapi/lzx.comp.disabled}). */
  public static final ConfigKey<Boolean> MAPI_LZX_COMPRESSION_DISABLED = ConfigKey.builder()
    .path("core/mapi/lzx-compression-disabled")
    .description("Disable LZX compression of MAPI execute responses above 4KB")
    .type(ConfigType.BOOLEAN).staticDefault(false)
    .legacyFile(Path.of("/etc/bm-mapi/lzx.comp.disabled")).legacyFlagFile()
    .scope(ConfigScope.GLOBAL)
    .build();

  /** Legacy flag file ({@code mapi.decode.response} in the user home). */
  public static final ConfigKey<Boolean> MAPI_DECODE_RESPONSE = ConfigKey.builder()
    .path("core/mapi/decode-response")
    .description("Log decoded MAPI/EWS response frames for debugging")
    .type(ConfigType.BOOLEAN).staticDefault(false)
    .legacyFile(Path.of("{user.home}/mapi.decode.response")).legacyFlagFile()
    .scope(ConfigScope.GLOBAL)
    .build();

  /** Legacy flag file ({@code mapi.oab.disabled} in the user home). */
  public static final ConfigKey<Boolean> MAPI_OAB_DISABLED = ConfigKey.builder()
    .path("core/mapi/oab-disabled")
    .description("Disable serving the Offline Address Book (OAB)")
    .type(ConfigType.BOOLEAN).staticDefault(false)
    .legacyFile(Path.of("{user.home}/mapi.oab.disabled")).legacyFlagFile()
    .scope(ConfigScope.GLOBAL)
    .build();

  /** Legacy flag file ({@code mapi.frames.recorder} in the user home). */
  public static final ConfigKey<Boolean> MAPI_FRAMES_RECORDER = ConfigKey.builder()
    .path("core/mapi/frames-recorder")
    .description("Record MAPI frames to disk for debugging")
    .type(ConfigType.BOOLEAN).staticDefault(false)
    .legacyFile(Path.of("{user.home}/mapi.frames.recorder")).legacyFlagFile()
    .scope(ConfigScope.GLOBAL)
    .build();

  /* ── Hollow, certificate, validation and node keys ────────────────────────── */

  /** Legacy source: key {@code hollow.dir.throttle} in the file {@code hollow.conf}. */
  public static final ConfigKey<Duration> HOLLOW_DIR_THROTTLE = ConfigKey.builder()
    .path("core/hollow/dir-throttle")
    .description("Minimum interval between two consecutive hollow directory rebuilds")
    .type(ConfigType.DURATION).staticDefault(Duration.ofSeconds(30))
    .legacyKey("hollow.dir.throttle").legacyFile(Path.of("hollow.conf"))
    .scope(ConfigScope.GLOBAL)
    .build();

  /** Legacy flag file ({@code hollow.no.hidden}). */
  public static final ConfigKey<Boolean> HOLLOW_NO_HIDDEN = ConfigKey.builder()
    .path("core/hollow/no-hidden")
    .description("Do not filter out hidden directory entries from the Hollow directory snapshot")
    .type(ConfigType.BOOLEAN).staticDefault(false)
    .legacyFile(Path.of("hollow.no.hidden")).legacyFlagFile()
    .scope(ConfigScope.GLOBAL)
    .build();

  /** Legacy flag file ({@code lets-encrypt.staging}). */
  public static final ConfigKey<Boolean> LETS_ENCRYPT_STAGING = ConfigKey.builder()
    .path("core/certificate/lets-encrypt-staging")
    .description("Target the Let's Encrypt staging ACME server instead of production")
    .type(ConfigType.BOOLEAN).staticDefault(false)
    .legacyFile(Path.of("lets-encrypt.staging")).legacyFlagFile()
    .scope(ConfigScope.GLOBAL)
    .build();

  /** Legacy flag file ({@code non.blocking.checks}). */
  public static final ConfigKey<Boolean> NON_BLOCKING_CHECKS = ConfigKey.builder()
    .path("core/validation/non-blocking-checks")
    .description("Treat ProductChecks validation failures as non-blocking instead of preventing startup")
    .type(ConfigType.BOOLEAN).staticDefault(false)
    .legacyFile(Path.of("non.blocking.checks")).legacyFlagFile()
    .scope(ConfigScope.GLOBAL)
    .build();

  /** Legacy flag file ({@code skip.restart}). */
  public static final ConfigKey<Boolean> NODE_SKIP_RESTART = ConfigKey.builder()
    .path("core/node/skip-restart")
    .description("Skip the bmctl restart-exceptnode call issued after a server is freshly provisioned")
    .type(ConfigType.BOOLEAN).staticDefault(false)
    .legacyFile(Path.of("skip.restart")).legacyFlagFile()
    .scope(ConfigScope.GLOBAL)
    .build();

  // ── Password-hashing and authentication keys ───────────────────────────────
  //
  // The PBKDF2 iteration counts are read from ixralia.conf as legacy source.

  public static final ConfigKey<Integer> PBKDF2_ITERATIONS = ConfigKey.builder()
    .path("core/security/hash/pbkdf2/iterations")
    .description("PBKDF2 (HMAC-SHA1) iteration count for password hashing")
    .type(ConfigType.INTEGER).staticDefault(10_000)
    .validator(ConfigValidator.range(1000, Integer.MAX_VALUE))
    .legacyKey("bm.security.hash.pbkdf2.iterations").legacyFile(Path.of("ixralia.conf"))
    .scope(ConfigScope.GLOBAL)
    .build();

  /**
   * Uses the same minimum of 1000 as PBKDF2_ITERATIONS. Both read their legacy value from
   * ixralia.conf, not from core.conf.
   */
  public static final ConfigKey<Integer> PBKDF2_SHA256_ITERATIONS = ConfigKey.builder()
    .path("core/security/hash/pbkdf2-sha256/iterations")
    .description("PBKDF2-SHA256 iteration count for password hashing")
    .type(ConfigType.INTEGER).staticDefault(600_000)
    .validator(ConfigValidator.range(1000, Integer.MAX_VALUE))
    .legacyKey("bm.security.hash.pbkdf2sha256.iterations").legacyFile(Path.of("ixralia.conf"))
    .scope(ConfigScope.GLOBAL)
    .build();

  /** Capped at 20 minutes. */
  public static final ConfigKey<Duration> DIRECTORY_PASSWORD_CACHE_TTL = ConfigKey.builder()
    .path("core/security/directory-password-cache-ttl")
    .description("How long a successfully authenticated directory (AD/LDAP) password is trusted"
      + " without re-checking against the directory")
    .type(ConfigType.DURATION).staticDefault(Duration.ofMinutes(20))
    .validator(ConfigValidator.range(Duration.ZERO, Duration.ofMinutes(20)))
    .legacyKey("core.security.directory-password-cache-ttl").legacyFile(CORE_CONF_LEGACY_FILE)
    .scope(ConfigScope.GLOBAL)
    .build();

  /* ── mmap-pool keys ───────────────────────────────────────────────────────── */

  /** Legacy target file for the {@code mmap.pool.*} keys. */
  private static final Path MMAP_POOL_LEGACY_FILE = Path.of("{product}-memory-pool.conf");

  /**
   * Combines the static default "/var/mmap-pool/unknown" with a computed default built from the
   * net.ixralia.property.product system property; notBlank() applies to the resulting value.
   */
  public static final ConfigKey<String> MMAP_POOL_BASE_DIRECTORY = ConfigKey.builder()
    .path("core/mmap-pool/base-directory")
    .description("Base filesystem directory for the memory-mapped pool files")
    .type(ConfigType.STRING).staticDefault("/var/mmap-pool/unknown")
    .computedDefault("/var/mmap-pool/${net.ixralia.property.product}",
      () -> { String p = System.getProperty("net.ixralia.property.product");
              // Returns null when the property is unset or blank, rather than a bare
              // "/var/mmap-pool/". For example, product "core" gives "/var/mmap-pool/core".
              return (p != null && !p.isBlank()) ? "/var/mmap-pool/" + p : null; })
    .validator(ConfigValidator.notBlank())
    .legacyKey("mmap.pool.base-directory").legacyFile(MMAP_POOL_LEGACY_FILE)
    .scope(ConfigScope.PRODUCT)
    .build();

  /**
   * 32 MiB is 33554432 bytes. It has to stay above the composite threshold because of
   * the cross-validator in the static block.
   */
  public static final ConfigKey<Long> MMAP_POOL_SEGMENT_SIZE = ConfigKey.builder()
    .path("core/mmap-pool/segment-size")
    .description("Size of each memory-mapped segment in the mmap pool")
    .type(ConfigType.SIZE).staticDefault(32 * ConfigType.MB)
    .legacyKey("mmap.pool.segment-size").legacyFile(MMAP_POOL_LEGACY_FILE)
    .scope(ConfigScope.PRODUCT)
    .build();

  /**
   * 1 GiB is 1073741824 bytes.
   */
  public static final ConfigKey<Long> MMAP_POOL_MAX_LOCKED_MEMORY = ConfigKey.builder()
    .path("core/mmap-pool/max-locked-memory")
    .description("Maximum amount of memory that can be locked by the mmap pool")
    .type(ConfigType.SIZE).staticDefault(ConfigType.GB)
    .legacyKey("mmap.pool.max-locked-memory").legacyFile(MMAP_POOL_LEGACY_FILE)
    .scope(ConfigScope.PRODUCT)
    .build();

  /**
   * A Boolean that defaults to true, unlike most Boolean keys here, which default to false.
   */
  public static final ConfigKey<Boolean> MMAP_POOL_ENABLE_STATS = ConfigKey.builder()
    .path("core/mmap-pool/enable-stats")
    .description("Collect allocation statistics for the mmap pool")
    .type(ConfigType.BOOLEAN).staticDefault(true)
    .legacyKey("mmap.pool.enable-stats").legacyFile(MMAP_POOL_LEGACY_FILE)
    .scope(ConfigScope.PRODUCT)
    .build();

  /**
   * Minimum 1, where 1 samples every allocation; the default 50 samples one allocation in fifty.
   */
  public static final ConfigKey<Integer> MMAP_POOL_SAMPLE_EVERY_N_ALLOC = ConfigKey.builder()
    .path("core/mmap-pool/sample-every-n-alloc")
    .description("Sample one allocation every N for mmap pool statistics (1 = every allocation)")
    .type(ConfigType.INTEGER).staticDefault(50).validator(ConfigValidator.range(1, Integer.MAX_VALUE))
    .legacyKey("mmap.pool.sample-every-n-alloc").legacyFile(MMAP_POOL_LEGACY_FILE)
    .scope(ConfigScope.PRODUCT)
    .build();

  /**
   * Minimum 1, so at least one chunk is prepared; the default is 2.
   */
  public static final ConfigKey<Integer> MMAP_POOL_PREPARED_CHUNKS = ConfigKey.builder()
    .path("core/mmap-pool/prepared-chunks")
    .description("Number of chunks pre-allocated at startup in the mmap pool")
    .type(ConfigType.INTEGER).staticDefault(2).validator(ConfigValidator.range(1, Integer.MAX_VALUE))
    .legacyKey("mmap.pool.prepared-chunks").legacyFile(MMAP_POOL_LEGACY_FILE)
    .scope(ConfigScope.PRODUCT)
    .build();

  /**
   * Minimum 1 thread; the default is 2.
   */
  public static final ConfigKey<Integer> MMAP_POOL_BACKFILL_THREADS = ConfigKey.builder()
    .path("core/mmap-pool/backfill-threads")
    .description("Number of threads used to pre-populate mmap pool chunks in the background")
    .type(ConfigType.INTEGER).staticDefault(2).validator(ConfigValidator.range(1, Integer.MAX_VALUE))
    .legacyKey("mmap.pool.backfill-threads").legacyFile(MMAP_POOL_LEGACY_FILE)
    .scope(ConfigScope.PRODUCT)
    .build();

  /**
   * 4 MiB is 4194304 bytes. It sits in the middle of the cross-validator chain: below
   * the segment size and above the sub-chunk size.
   */
  public static final ConfigKey<Long> MMAP_POOL_COMPOSITE_THRESHOLD = ConfigKey.builder()
    .path("core/mmap-pool/composite-threshold")
    .description("Allocations at or above this size are served from a composite chunk spanning multiple sub-chunks")
    .type(ConfigType.SIZE).staticDefault(4 * ConfigType.MB)
    .legacyKey("mmap.pool.composite-threshold").legacyFile(MMAP_POOL_LEGACY_FILE)
    .scope(ConfigScope.PRODUCT)
    .build();

  /**
   * The default 256 KiB is 262144 = 64 × 4096, which satisfies both the range and the
   * multiple-of-4096 check.
   */
  public static final ConfigKey<Long> MMAP_POOL_SUB_CHUNK_SIZE = ConfigKey.builder()
    .path("core/mmap-pool/sub-chunk-size")
    .description("Size of each sub-chunk within a composite mmap allocation (4 KiB to 1 MiB, multiple of 4096)")
    .type(ConfigType.SIZE).staticDefault(256 * ConfigType.KB)
    .validator(new ConfigValidator<Long>() {
      // Checks the range before the multiple. 2097152 is a multiple of 4096 but still gets the
      // range message, while 5000 passes the range and then fails the multiple check.
      @Override public Optional<String> validate(Long v) {
        // ConfigType.MB is 1048576 (1 MiB), the upper bound quoted in both messages and in the
        // description string.
        if (v < 4096L || v > ConfigType.MB)
          return Optional.of("Value " + v + " is not in range [4096, 1048576]");
        // For example, 5000 % 4096 = 904, which is not 0, so 5000 is rejected; 262144 % 4096 = 0,
        // so 262144 is accepted.
        if (v % 4096L != 0L)
          return Optional.of("Value " + v + " must be a multiple of 4096");
        // An empty Optional means the value passed both checks; each failure returns exactly one
        // message.
        return Optional.empty();
      }
      // Summarizes both checks in validate, so it must change whenever either bound or the 4096
      // step changes.
      @Override public String description() { return "range(4096, 1048576) and multipleOf(4096)"; }
    })
    .legacyKey("mmap.pool.sub-chunk-size").legacyFile(MMAP_POOL_LEGACY_FILE)
    .scope(ConfigScope.PRODUCT)
    .build();

  /**
   * The default is the empty string, and unlike the other String keys it has no notBlank()
   * validator. That lets an empty value through, which the description treats as metrics disabled.
   */
  public static final ConfigKey<String> MMAP_POOL_METRICS_PROVIDER = ConfigKey.builder()
    .path("core/mmap-pool/metrics-provider")
    .description("Fully qualified class name of the mmap pool metrics provider; empty string disables metrics")
    .type(ConfigType.STRING).staticDefault("")
    .legacyKey("mmap.pool.metrics-provider").legacyFile(MMAP_POOL_LEGACY_FILE)
    .scope(ConfigScope.PRODUCT)
    .build();

  /* ── Class initializer — registrations and cross-validators ── */

  static {
    // Runs after every key field has been initialized, because static initializers execute in
    // textual order; this block must stay below all key declarations.
    CoreKeys s = new CoreKeys();

    /* Register all keys of the section. */
    s.register(CORE_CONFIG_PATH);
    // The registrations follow declaration order, section by section; a new key needs both a field
    // above and a register call here.
    s.register(POOL_TASKS_SIZE);
    s.register(POOL_TASKS_QUEUES_ROOT);
    s.register(POOL_TASKS_COMPLETED_TIMEOUT);
    s.register(POOL_EXECUTOR_COMPLETION_TIMEOUT);
    s.register(POOL_WORKER_SIZE);
    s.register(POOL_EXECUTOR_SIZE);
    s.register(IO_WRITE_BUFFER);
    s.register(INDEX_CONCURRENCY);
    s.register(TX_OUTBOX_FLUSHER_SLICE);
    s.register(TX_OUTBOX_FLUSHER_MGET);
    s.register(TX_OUTBOX_DISABLED);
    s.register(SESSIONS_IDLE_TIMEOUT);
    s.register(SESSIONS_STORAGE_PATH);
    s.register(REDIS_SOCKET_PATH);
    s.register(DATAPROTECT_PG_DUMP_ENABLED);
    s.register(DATAPROTECT_PG_DUMP_WITH_KAFKA_ENABLED);
    s.register(DATAPROTECT_BACKUP_INDIVIDUAL_START_HOUR);
    s.register(DATAPROTECT_BACKUP_SDS_START_HOUR);
    s.register(DATAPROTECT_SDS_DOWNLOAD_RETRIES);
    s.register(DATAPROTECT_SDS_DOWNLOAD_CONCURRENCY);
    s.register(ACL_NOTIFICATION_QUEUE_SIZE);
    s.register(ACL_NOTIFICATION_DELAY);
    s.register(CLONE_BROKEN_DIR_ENTRY_UIDS);
    s.register(MAPI_FAST_TRANSFER_BYTES_PER_SECOND);
    s.register(MAPI_FAST_TRANSFER_TOP_N);
    s.register(MAPI_FAST_TRANSFER_BACKFILL_M);
    s.register(MAPI_NOTIFICATION_WAIT);
    s.register(MAPI_TIMEOUT_LONG_POLLING);
    s.register(MAPI_TIMEOUT_NOT_LONG_POLLING);
    s.register(MAPI_TIMEOUT_PREPARE);
    s.register(REST_VERTICLE_PORT);
    s.register(MAPI_NO_EWS);
    s.register(MAPI_LZX_COMPRESSION_DISABLED);
    s.register(MAPI_DECODE_RESPONSE);
    s.register(MAPI_OAB_DISABLED);
    s.register(MAPI_FRAMES_RECORDER);
    s.register(HOLLOW_DIR_THROTTLE);
    s.register(HOLLOW_NO_HIDDEN);
    s.register(LETS_ENCRYPT_STAGING);
    s.register(NON_BLOCKING_CHECKS);
    s.register(NODE_SKIP_RESTART);
    s.register(PBKDF2_ITERATIONS);
    s.register(PBKDF2_SHA256_ITERATIONS);
    s.register(DIRECTORY_PASSWORD_CACHE_TTL);
    // The mmap-pool keys are registered before the cross-validators below refer to three of them.
    s.register(MMAP_POOL_BASE_DIRECTORY);
    s.register(MMAP_POOL_SEGMENT_SIZE);
    s.register(MMAP_POOL_MAX_LOCKED_MEMORY);
    s.register(MMAP_POOL_ENABLE_STATS);
    s.register(MMAP_POOL_SAMPLE_EVERY_N_ALLOC);
    s.register(MMAP_POOL_PREPARED_CHUNKS);
    s.register(MMAP_POOL_BACKFILL_THREADS);
    s.register(MMAP_POOL_COMPOSITE_THRESHOLD);
    s.register(MMAP_POOL_SUB_CHUNK_SIZE);
    // Last registration; only after this does the block turn to the shared index for the
    // cross-validators.
    s.register(MMAP_POOL_METRICS_PROVIDER);

    // ConfigKeyIndex.get() returns the shared index that receives the cross-validators, which
    // compare one key against another.
    ConfigKeyIndex index = ConfigKeyIndex.get();
    // The first argument must be greater than the second, which is also why
    // MMAP_POOL_SEGMENT_SIZE's comment requires it to stay above the threshold. Defaults: 33554432
    // > 4194304.
    index.registerCrossValidator(
      ConfigCrossValidator.mustBeGreater(
        MMAP_POOL_SEGMENT_SIZE, MMAP_POOL_COMPOSITE_THRESHOLD, false));
    // Second link of the chain segment > composite threshold > sub-chunk. Defaults: 4194304 >
    // 262144, and the sub-chunk's own validator caps it at 1048576.
    index.registerCrossValidator(
      ConfigCrossValidator.mustBeGreater(
        MMAP_POOL_COMPOSITE_THRESHOLD, MMAP_POOL_SUB_CHUNK_SIZE, false));
    // Compares the long-polling timeout with the notification wait in the same argument order as
    // the mmap checks. Both defaults are five minutes, so raising the wait alone changes the
    // outcome.
    index.registerCrossValidator(
        ConfigCrossValidator.mustBeGreater(
            MAPI_TIMEOUT_LONG_POLLING, MAPI_NOTIFICATION_WAIT, false));

  }
}
