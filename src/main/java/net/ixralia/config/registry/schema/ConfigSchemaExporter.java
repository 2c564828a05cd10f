package net.ixralia.config.registry.schema;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.PrintWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Command-line utility that generates {@code schema.json} and
 * {@code default.conf} from the registered {@link ConfigKey} constants.
 *
 * <p>
 * Usage: {@code java ConfigSchemaExporter <schema.json> <default.conf>}
 *
 * <p>
 * Both files are derived from the same data: every non-bootstrap
 * {@link ConfigKey} declared in {@link net.ixralia.config.registry.keys}.
 * {@code schema.json} is the machine-readable list; {@code default.conf} is the
 * deployment template listing each key with its default.
 *
 * @see ConfigKeyIndex
 */
public class ConfigSchemaExporter {

	private static final String KEYS_PACKAGE = "net.ixralia.config.registry.keys";
	private static final String KEYS_RESOURCE = KEYS_PACKAGE.replace('.', '/');

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			throw new IllegalArgumentException("Usage: ConfigSchemaExporter <schema.json> <default.conf>");
		}
		Path schemaPath = Path.of(args[0]);
		Path confPath = Path.of(args[1]);

		// Must run before the index is read. Class.forName initializes each section class and runs
		// its static initializers, so the ConfigKey constants exist by the time all() is called.
		loadKeySections();

		Collection<ConfigKey<?>> all = ConfigKeyIndex.get().all();
		write(schemaPath, buildJson(all));
		write(confPath, buildConf(all));

		System.out.println("Generated " + schemaPath);
		System.out.println("Generated " + confPath);
	}

	/** JVM-pre-load every section in {@link #KEYS_PACKAGE}. */
	public static void loadKeySections() throws Exception {
		URL keysUrl = ConfigSchemaExporter.class.getClassLoader().getResource(KEYS_RESOURCE);
		if (keysUrl == null) {
			throw new IllegalStateException("Package not found on classpath: " + KEYS_PACKAGE);
		}
		// Path.of(URI) needs a file system for the URL's scheme, so this works when the package is
		// a directory on the classpath. Files.list is not recursive, so subpackages are skipped.
		try (Stream<Path> sections = Files.list(Path.of(keysUrl.toURI()))) {
			// Names containing '$' are nested or anonymous classes, so only top-level section
			// classes are loaded directly.
			sections.filter(p -> p.toString().endsWith(".class")).filter(p -> !p.getFileName().toString().contains("$"))
					.forEach(p -> {
						// For example, "Foo.class" becomes KEYS_PACKAGE + ".Foo".
						String className = KEYS_PACKAGE + "." + p.getFileName().toString().replace(".class", "");
						try {
							Class.forName(className);
						} catch (ClassNotFoundException e) {
							throw new RuntimeException("Failed to load key section: " + className, e);
						}
					});
		}
	}

	/** Build the {@code schema.json} content. Pure: no I/O. */
	public static String buildJson(Collection<ConfigKey<?>> all) throws Exception {
		JsonMapper mapper = JsonMapper.builder().enable(SerializationFeature.INDENT_OUTPUT).build();
		// The TreeMap from groupBySection keeps sections in name order, so repeated runs produce
		// the same file.
		Map<String, List<Map<String, Object>>> grouped = groupBySection(all, ConfigSchemaExporter::toJsonEntry);
		return mapper.writeValueAsString(grouped);
	}

	/** Build the {@code default.conf} content. Pure: no I/O. */
	public static String buildConf(Collection<ConfigKey<?>> all) {
		Map<String, List<ConfigKey<?>>> grouped = groupBySection(all, k -> k);

		StringBuilder sb = new StringBuilder();
		// Sections are separated by one blank line, with none before the first.
		boolean first = true;
		for (Map.Entry<String, List<ConfigKey<?>>> section : grouped.entrySet()) {
			if (!first) {
				sb.append('\n');
			}
			first = false;
			sb.append("## ").append(section.getKey()).append('\n');
			sb.append('\n');
			for (ConfigKey<?> key : section.getValue()) {
				// An optional key is written commented out, so the template sets no value for it.
				// Only non-optional keys get a "path = default" line.
				if (key.isOptional()) {
					sb.append("# ").append(key.path()).append(" # optional, no default");
				} else {
					sb.append(key.path()).append(" = ").append(key.serializedStaticDefault());
				}
				if (key.isComputed()) {
					sb.append(" # computed: ").append(key.computedDescription());
				}
				sb.append('\n');
			}
		}
		return sb.toString();
	}

	/**
	 * Filter out {@link ConfigKey.ConfigScope#BOOTSTRAP} keys, group by section
	 * (the first path segment), sort keys inside a section alphabetically by
	 * path. Sections themselves are sorted lexicographically (TreeMap).
	 */
	private static <V> Map<String, List<V>> groupBySection(Collection<ConfigKey<?>> all,
			Function<ConfigKey<?>, V> extractor) {
		Map<String, List<V>> result = new TreeMap<>();
		// Sorting before grouping leaves each section's list in path order. The section is the
		// text before the first "/", so a path without "/" forms a section of its own name.
		// BOOTSTRAP keys appear in neither output file.
		all.stream().filter(k -> k.scope() != ConfigKey.ConfigScope.BOOTSTRAP)
				.sorted(Comparator.comparing(ConfigKey::path))
				.forEach(key -> result.computeIfAbsent(key.path().split("/")[0], s -> new ArrayList<>())
						.add(extractor.apply(key)));
		return result;
	}

	private static <T> Map<String, Object> toJsonEntry(ConfigKey<T> key) {
		// LinkedHashMap keeps the fields in insertion order in the JSON. "default" and "optional"
		// never appear together.
		Map<String, Object> entry = new LinkedHashMap<>();
		entry.put("key", key.path());
		entry.put("type", key.type().toString());
		if (key.isOptional()) {
			entry.put("optional", true);
		} else {
			entry.put("default", key.serializedStaticDefault());
		}
		entry.put("scope", key.scope().name());
		if (key.isComputed()) {
			entry.put("computed", key.computedDescription());
		}
		entry.put("description", key.description());

		List<String> constraints = ConfigKeyIndex.get().validatorDescriptions(key);
		if (!constraints.isEmpty()) {
			entry.put("validator", constraints);
		}

		if (key.legacyKey() != null) {
			entry.put("legacy-key", key.legacyKey());
		}
		if (key.legacyFile() != null) {
			entry.put("legacy-file", key.legacyFile().toString());
		}
		if (key.deprecatedSince() != null) {
			entry.put("deprecated", key.deprecatedSince());
		}
		return entry;
	}

	private static void write(Path target, String content) throws Exception {
		// getParent() is null for a bare file name, which is written in the working directory.
		if (target.getParent() != null) {
			Files.createDirectories(target.getParent());
		}
		// newBufferedWriter with no options creates the file, or truncates it if it already
		// exists.
		try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(target, StandardCharsets.UTF_8))) {
			out.print(content);
		}
	}
}
