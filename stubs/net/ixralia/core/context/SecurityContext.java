/*
 * Stand-in for the host's SecurityContext (the product's core server, not available here): a
 * caller's domain; only the global domain counts as domain-global.
 */
package net.ixralia.core.context;

public class SecurityContext {

	private static final String GLOBAL_DOMAIN = "global.virt";

	public static final SecurityContext SYSTEM = new SecurityContext(GLOBAL_DOMAIN);

	private final String domain;

	public SecurityContext(String domain) {
		this.domain = domain;
	}

	public boolean isDomainGlobal() {
		return GLOBAL_DOMAIN.equals(domain);
	}
}
