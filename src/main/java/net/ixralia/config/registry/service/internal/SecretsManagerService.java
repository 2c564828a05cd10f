package net.ixralia.config.registry.service.internal;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.Client;
import io.etcd.jetcd.KV;
import io.etcd.jetcd.KeyValue;
import io.etcd.jetcd.kv.GetResponse;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import net.ixralia.config.registry.secrets.CredentialNotSetException;
import net.ixralia.config.registry.secrets.CredentialResolutionException;
import net.ixralia.config.registry.secrets.ISecretsManager;
import net.ixralia.core.api.fault.ServerFault;
import net.ixralia.lib.etcd.EtcdClient;
import net.ixralia.system.api.IInternalCredentials;

/**
 * Server-side {@link ISecretsManager} implementation.
 *
 * <p><b>Vault backend.</b> External vault reads and writes are dispatched to
 * the {@link IInternalCredentials} service obtained from a {@link Supplier}.
 *
 * <p><b>Built-in etcd backend.</b> When {@code vaultId} is the reserved
 * sentinel {@link #ETCD_VAULT_ID} the manager short-circuits every resolve
 * and store to a direct etcd KV read/write against the {@code credentials/}
 * prefix. Values are stored Base64-encoded.
 *
 * <p><b>All reads return static values</b> — set at resolve time, never
 * refreshed.
 */
public class SecretsManagerService implements ISecretsManager {

	/**
	 * Reserved {@code vaultId} used to route reads/writes to the built-in etcd
	 * backend instead of an external
	 * {@link net.ixralia.system.api.IInternalCredentials} service.
	 */
	static final String ETCD_VAULT_ID = "etcd";
	/**
	 * The trailing slash keeps secret keys under a single etcd prefix.
	 */
	private static final String ROOT = "credentials/";

	/** Bounded wait on etcd calls so a wedged client does not block the caller indefinitely. */
	private static final int ETCD_TIMEOUT_S = 10;

	private final Supplier<IInternalCredentials> credentialsSupplier;

	/**
	 * {@code credentialsSupplier} is consulted on every external vault call.
	 */
	public SecretsManagerService(Supplier<IInternalCredentials> credentialsSupplier) {
		this.credentialsSupplier = credentialsSupplier;
	}

	@Override
	public String resolve(String rawCredential) throws CredentialNotSetException, CredentialResolutionException {
		// Null is a programming error (unchecked), not a resolution failure.
		if (rawCredential == null) {
			throw new IllegalArgumentException("rawCredential must not be null");
		}

		String value = rawCredential.strip();

		if (value.startsWith("not-set://")) {
			throw new CredentialNotSetException(value);
		}
		if (value.startsWith("plain://")) {
			return value.substring("plain://".length());
		}
		if (value.startsWith("plain+b64://")) {
			return decodePlainB64(value);
		}
		if (value.startsWith("vault://")) {
			return resolveVault(value);
		}

		// An unknown scheme throws an unchecked IllegalArgumentException, not
		// CredentialResolutionException.
		throw new IllegalArgumentException("Unknown credential scheme: '" + value + "'");
	}

	@Override
	public String store(String vaultId, String secretId, String value) throws CredentialResolutionException {
		if (vaultId == null || vaultId.isEmpty()) {
			throw new IllegalArgumentException("vaultId must not be null or empty");
		}
		if (secretId == null || secretId.isEmpty()) {
			throw new IllegalArgumentException("secretId must not be null or empty");
		}
		if (value == null) {
			throw new IllegalArgumentException("value must not be null");
		}

		// The etcd sentinel never reaches the supplier, so etcd writes work without
		// IInternalCredentials.
		if (ETCD_VAULT_ID.equals(vaultId)) {
			return etcdStore(secretId, value);
		}

		try {
			// The supplier is queried per call. ServerFault is rewrapped with the vault and secret
			// ids for context.
			return credentialsSupplier.get().storeVaultSecret(vaultId, secretId, value);
		} catch (ServerFault e) {
			throw new CredentialResolutionException(
					"Vault store failed for '" + vaultId + "/" + secretId + "': " + e.getMessage(), e);
		}
	}

	// ---------------------------------------------------------------------------------
	// Internal helpers
	// ---------------------------------------------------------------------------------

	private String resolveVault(String value) throws CredentialResolutionException {
		// Vault URI format: vault://<vaultId>/<secretId>
		// The first path segment is the vault identifier.
		// Everything after the first "/" is the opaque secret identifier.
		String remainder = value.substring("vault://".length());

		int slashIndex = remainder.indexOf('/');
		if (slashIndex <= 0) {
			throw new IllegalArgumentException("Invalid vault credential: '" + value
					+ "' \u2014 expected vault://<id>/<secretId>");
		}

		String vaultId = remainder.substring(0, slashIndex);
		String secretId = remainder.substring(slashIndex + 1);

		if (secretId.isEmpty()) {
			throw new IllegalArgumentException(
					"Invalid vault credential: '" + value + "' \u2014 secretId cannot be empty");
		}

		if (ETCD_VAULT_ID.equals(vaultId)) {
			return etcdResolve(secretId);
		}

		try {
			return credentialsSupplier.get().resolveVaultSecret(vaultId, secretId);
		} catch (ServerFault e) {
			throw new CredentialResolutionException(
					"Vault resolution failed for '" + vaultId + "/" + secretId + "': " + e.getMessage(), e);
		}
	}

	private static String decodePlainB64(String value) throws CredentialResolutionException {
		String b64 = value.substring("plain+b64://".length());
		try {
			byte[] decoded = Base64.getDecoder().decode(b64);
			return new String(decoded, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new CredentialResolutionException("Invalid Base64 in credential: '" + value + "'", e);
		}
	}

	// ---------------------------------------------------------------------------------
	// Built-in etcd backend
	// ---------------------------------------------------------------------------------

	/**
	 * Reads {@code credentials/<secretId>} from etcd and returns its Base64-decoded
	 * value as UTF-8. A missing key raises {@link CredentialResolutionException}.
	 */
	private String etcdResolve(String secretId) throws CredentialResolutionException {
		ByteSequence key = etcdKey(secretId);
		try {
			// Waits at most ETCD_TIMEOUT_S (10 s) for the response.
			GetResponse res = kvClient().get(key).get(ETCD_TIMEOUT_S, TimeUnit.SECONDS);
			List<KeyValue> kvs = res.getKvs();
			if (kvs.isEmpty()) {
				throw new CredentialResolutionException(
						"Secret not found in etcd: vault=" + ETCD_VAULT_ID + " secretId=" + secretId);
			}
			// A single-key get returns at most one entry.
			byte[] b64 = kvs.get(0).getValue().getBytes();
			byte[] decoded = Base64.getDecoder().decode(b64);
			return new String(decoded, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new CredentialResolutionException("Invalid Base64 in etcd secret '" + secretId + "'", e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see the interruption.
			Thread.currentThread().interrupt();
			throw new CredentialResolutionException("Interrupted while reading from etcd", e);
		} catch (ExecutionException | TimeoutException | CancellationException e) {
			throw new CredentialResolutionException("etcd read failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Writes {@code value} (Base64-encoded) under {@code credentials/<secretId>}
	 * and returns the canonical reference {@code vault://etcd/<secretId>}.
	 */
	private String etcdStore(String secretId, String value) throws CredentialResolutionException {
		ByteSequence key = etcdKey(secretId);
		ByteSequence b64 = ByteSequence
				.from(Base64.getEncoder().encode(value.getBytes(StandardCharsets.UTF_8)));
		try {
			kvClient().put(key, b64).get(ETCD_TIMEOUT_S, TimeUnit.SECONDS);
			// The returned reference resolves back through resolve() to the same value.
			return "vault://" + ETCD_VAULT_ID + "/" + secretId;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new CredentialResolutionException("Interrupted while writing to etcd", e);
		} catch (ExecutionException | TimeoutException | CancellationException e) {
			throw new CredentialResolutionException("etcd write failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Resolves the {@link KV} client at call time.
	 */
	private static KV kvClient() throws CredentialResolutionException {
		Client client = EtcdClient.client();
		// A missing client is reported as a resolution failure rather than an NPE.
		if (client == null) {
			throw new CredentialResolutionException("etcd not available");
		}
		return client.getKVClient();
	}

	private static ByteSequence etcdKey(String secretId) {
		// Slashes in secretId nest the key, so "db/pw" becomes "credentials/db/pw".
		return ByteSequence.from(ROOT + secretId, StandardCharsets.UTF_8);
	}

}
