package com.zalsavan.quality.sandbox;

/**
 * Thrown when a sandbox backend cannot provision or run something: no factory registered, an
 * unsupported spec, a command that fails to start, or a sandbox that was already terminated.
 */
public class SandboxException extends RuntimeException {

    public SandboxException(String message) {
        super(message);
    }
}
