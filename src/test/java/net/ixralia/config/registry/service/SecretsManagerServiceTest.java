/*
 * Checks ISecretsManager, obtained under the system security context, against a live etcd store
 * and the in-memory external vault. Each test seeds or reads keys under the test prefix, then
 * calls resolve or store and checks the results, the stored values or the exception messages. The
 * cleanup hook wipes that prefix after every test so keys never leak between tests.
 */
package net.ixralia.config.registry.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.KV;
import io.etcd.jetcd.options.DeleteOption;

import java.nio.charset.StandardCharsets;

import net.ixralia.config.registry.secrets.CredentialNotSetException;
import net.ixralia.config.registry.secrets.CredentialResolutionException;
import net.ixralia.config.registry.secrets.ISecretsManager;
import net.ixralia.core.context.SecurityContext;
import net.ixralia.core.rest.ServerSideServiceProvider;
import net.ixralia.lib.etcd.EtcdClient;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SecretsManagerServiceTest {

	/**
	 * Every etcd key the tests touch starts here; the secret id registry-test/db maps to the key
	 * credentials/registry-test/db.
	 */
	private static final ByteSequence TEST_SECRETS = bytes("credentials/registry-test/");

	private final ISecretsManager secrets = ServerSideServiceProvider.getProvider(SecurityContext.SYSTEM)
			.instance(ISecretsManager.class);
	private final KV kv = EtcdClient.client().getKVClient();

	private static ByteSequence bytes(String value) {
		return ByteSequence.from(value, StandardCharsets.UTF_8);
	}

	@AfterEach
	void deleteTestSecrets() throws Exception {
		// Prefix delete removes all test keys; get() blocks so cleanup finishes before the next
		// test starts.
		kv.delete(TEST_SECRETS, DeleteOption.builder().isPrefix(true).build()).get();
	}

	@Test
	void resolvesEachScheme() throws Exception {
		// The value is the same Base64 text used by the plain+b64 case, so both references resolve
		// to s3cret.
		kv.put(bytes("credentials/registry-test/db"), bytes("czNjcmV0")).get();

		assertThrows(CredentialNotSetException.class, () -> secrets.resolve("not-set://"));
		// Surrounding spaces are trimmed before the scheme is read.
		assertEquals("pw", secrets.resolve(" plain://pw "));
		assertEquals("s3cret", secrets.resolve("plain+b64://czNjcmV0"));
		assertEquals("s3cret", secrets.resolve("vault://etcd/registry-test/db"));
	}

	@Test
	void storeReturnsAReferenceThatResolvesBack() throws Exception {
		String etcdRef = secrets.store("etcd", "registry-test/api", "k€y");
		assertEquals("vault://etcd/registry-test/api", etcdRef);
		// The etcd value is the Base64 of the UTF-8 bytes: the euro sign takes three bytes, so the
		// five bytes encode to eight characters.
		assertEquals("a+KCrHk=", kv.get(bytes("credentials/registry-test/api")).get().getKvs().getFirst().getValue()
				.toString(StandardCharsets.UTF_8));
		assertEquals("k€y", secrets.resolve(etcdRef));

		// Any vault id other than etcd goes to the external credentials service.
		String vaultRef = secrets.store("external", "registry-test/api", "other");
		assertEquals("vault://external/registry-test/api", vaultRef);
		assertEquals("other", secrets.resolve(vaultRef));
	}

	@Test
	void badReferencesGiveTheErrorsTheCodeNames() throws Exception {
		// Not valid Base64, so decoding fails on resolve.
		kv.put(bytes("credentials/registry-test/broken"), bytes("%%%")).get();

		assertEquals("Secret not found in etcd: vault=etcd secretId=registry-test/missing",
				assertThrows(CredentialResolutionException.class, () -> secrets.resolve("vault://etcd/registry-test/missing"))
						.getMessage());
		assertEquals("Invalid Base64 in etcd secret 'registry-test/broken'",
				assertThrows(CredentialResolutionException.class, () -> secrets.resolve("vault://etcd/registry-test/broken"))
						.getMessage());
		assertThrows(CredentialResolutionException.class, () -> secrets.resolve("plain+b64://%%%"));
		// External faults are wrapped, and the message keeps the vault's own text after the path.
		assertEquals("Vault resolution failed for 'external/registry-test/none': Secret 'registry-test/none' not found in vault 'external'",
				assertThrows(CredentialResolutionException.class, () -> secrets.resolve("vault://external/registry-test/none"))
						.getMessage());
		// Malformed references and empty ids fail as argument errors, not as resolution errors.
		assertThrows(IllegalArgumentException.class, () -> secrets.resolve("vault://etcd/"));
		assertThrows(IllegalArgumentException.class, () -> secrets.resolve("vault://etcd"));
		assertThrows(IllegalArgumentException.class, () -> secrets.resolve("ftp://x"));
		assertThrows(IllegalArgumentException.class, () -> secrets.store("etcd", "", "x"));
	}
}
