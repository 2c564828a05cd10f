/*
 * Runs ConfigSchemaExporter's main end to end into a temporary directory. It checks both outputs:
 * a JSON schema grouped by top-level section, and a default.conf listing, neither of which
 * contains bootstrap keys. It also checks that main refuses fewer than two arguments.
 */
package net.ixralia.config.registry.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigSchemaExporterTest {

	@Test
	void writesSchemaAndDefaultsOfEveryNonBootstrapKey(@TempDir Path dir) throws Exception {
		// Both files sit under an out/ directory that does not exist yet, so main has to create
		// the parent directories.
		Path schema = dir.resolve("out/schema.json");
		Path conf = dir.resolve("out/default.conf");

		ConfigSchemaExporter.main(new String[] { schema.toString(), conf.toString() });

		JsonNode json = JsonMapper.builder().build().readTree(schema.toFile());
		assertTrue(json.has("core") && json.has("infra") && json.has("mail"));
		assertFalse(json.has("bootstrap"));
		// If no mail/imap/port entry exists, imapPort stays null and the next get fails the test
		// with a NullPointerException.
		JsonNode imapPort = null;
		for (JsonNode entry : json.get("mail")) {
			if (entry.get("key").asText().equals("mail/imap/port")) {
				imapPort = entry;
			}
		}
		assertEquals("1143", imapPort.get("default").asText());
		assertEquals("imap.port", imapPort.get("legacy-key").asText());
		// The validator array lists the key's own range first, so the cross-validator comes at
		// index 1.
		assertEquals("mustDiffer(mail/imap/port, mail/smtp/port, mail/pop3/port, mail/lmtp/port)",
				imapPort.get("validator").get(1).asText());

		String defaults = Files.readString(conf);
		assertTrue(defaults.startsWith("## core\n\n"));
		assertTrue(defaults.contains("\nmail/imap/port = 1143\n"));
		// An optional key with no default appears commented out, and a computed key shows a value
		// followed by the description of its computation.
		assertTrue(defaults.contains("\n# infra/kafka/bootstrap-servers # optional, no default\n"));
		assertTrue(defaults.contains("core/pool/worker/size = 4 # computed: CPU × 2 + 2\n"));
		assertFalse(defaults.contains("bootstrap/"));
	}

	@Test
	void refusesFewerThanTwoArguments() {
		var refused = assertThrows(IllegalArgumentException.class,
				() -> ConfigSchemaExporter.main(new String[] { "schema.json" }));
		assertEquals("Usage: ConfigSchemaExporter <schema.json> <default.conf>", refused.getMessage());
	}
}
