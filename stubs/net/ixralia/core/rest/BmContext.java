/*
 * Stand-in for the host's BmContext (the product's core server, not available here): the context
 * handed to service factories, holding the caller's security context.
 */
package net.ixralia.core.rest;

import net.ixralia.core.context.SecurityContext;

public class BmContext {

	private final SecurityContext securityContext;

	public BmContext(SecurityContext securityContext) {
		this.securityContext = securityContext;
	}

	public SecurityContext getSecurityContext() {
		return securityContext;
	}
}
