package com.zalsavan.quality.sandbox;

import java.util.Objects;

/**
 * A host directory or file made visible inside the sandbox, as part of a {@link SandboxSpec}.
 *
 * @param hostPath    path on the host
 * @param sandboxPath path the sandboxed command sees
 * @param readOnly    {@code true} if the command must not write through the mount
 */
public record FsMount(String hostPath, String sandboxPath, boolean readOnly) {

    public FsMount {
        Objects.requireNonNull(hostPath, "hostPath");
        Objects.requireNonNull(sandboxPath, "sandboxPath");
    }
}
