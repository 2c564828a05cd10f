package net.ixralia.config.registry;

/** Thrown when etcd operations fail during config store access. */
public class ConfigStoreException extends RuntimeException {

	/**
	 * Unchecked, so etcd failures propagate without throws clauses.
	 */
	private static final long serialVersionUID = 1L;

	public ConfigStoreException(String message) {
		super(message);
	}

	public ConfigStoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
