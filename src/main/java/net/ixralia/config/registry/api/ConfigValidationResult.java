package net.ixralia.config.registry.api;

import java.util.List;

/** The error messages of a validation; empty when valid. */
public record ConfigValidationResult(List<String> errors) {
}
