/*
 * Holds one sandbox launch contract as an immutable record. The compact constructor rejects a null
 * in any reference component and copies env and fsMounts into unmodifiable collections, so later
 * changes to the caller's map or list never reach the spec. The nested Builder starts from
 * defaults and lets callers override any of them in any order. build() wraps the nullable working
 * directory in an Optional and then goes through the same constructor checks.
 */
package com.zalsavan.quality.sandbox;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * The launch contract for a sandbox. Declarative only — a spec describes what the consumer wants
 * enforced; backends may reject a capability they cannot honor.
 *
 * <p>{@code warmable} is a hint for consumers that also hold a {@link SandboxPool}: a warmable
 * spec is expected to be reused across runs.
 */
public record SandboxSpec(
        String image,
        Map<String, String> env,
        List<FsMount> fsMounts,
        NetPolicy networkPolicy,
        ResourceLimits resourceLimits,
        Optional<String> workingDir,
        boolean warmable) {

    public SandboxSpec {
        Objects.requireNonNull(image, "image");
        Objects.requireNonNull(env, "env");
        Objects.requireNonNull(fsMounts, "fsMounts");
        Objects.requireNonNull(networkPolicy, "networkPolicy");
        Objects.requireNonNull(resourceLimits, "resourceLimits");
        Objects.requireNonNull(workingDir, "workingDir");
        // Map.copyOf and List.copyOf also throw NullPointerException on a null key, value or
        // element, so a spec can never carry null entries.
        env = Map.copyOf(env);
        fsMounts = List.copyOf(fsMounts);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * The defaults are an empty image, no env or mounts, a deny-all network policy, standard
         * limits, no working directory and not warmable.
         */
        private String image = "";
        private Map<String, String> env = Map.of();
        private List<FsMount> fsMounts = List.of();
        private NetPolicy networkPolicy = NetPolicy.denyAll();
        private ResourceLimits resourceLimits = ResourceLimits.standard();
        private String workingDir;
        private boolean warmable = false;

        private Builder() {}

        public Builder image(String image) {
            this.image = Objects.requireNonNull(image, "image");
            return this;
        }

        public Builder env(Map<String, String> env) {
            // Unlike image(), this setter does not null-check; a null map is only rejected when
            // build() reaches the record constructor.
            this.env = env;
            return this;
        }

        public Builder fsMounts(List<FsMount> mounts) {
            this.fsMounts = mounts;
            return this;
        }

        public Builder fsMount(FsMount mount) {
            // The list is copied before adding because the current value may be the immutable
            // List.of() default or a list the caller passed to fsMounts(); adding to either
            // directly would throw or change the caller's list.
            this.fsMounts = new ArrayList<>(fsMounts);
            this.fsMounts.add(mount);
            return this;
        }

        public Builder networkPolicy(NetPolicy policy) {
            this.networkPolicy = Objects.requireNonNull(policy, "policy");
            return this;
        }

        public Builder resourceLimits(ResourceLimits limits) {
            this.resourceLimits = Objects.requireNonNull(limits, "limits");
            return this;
        }

        public Builder workingDir(String dir) {
            // A null directory is allowed here and becomes Optional.empty() in build().
            this.workingDir = dir;
            return this;
        }

        public Builder warmable(boolean warmable) {
            this.warmable = warmable;
            return this;
        }

        public SandboxSpec build() {
            return new SandboxSpec(
                    image, env, fsMounts, networkPolicy, resourceLimits,
                    Optional.ofNullable(workingDir), warmable);
        }
    }
}
