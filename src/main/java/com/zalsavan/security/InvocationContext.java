package com.zalsavan.security;

import com.zalsavan.accountability.AuthorityScope;

import java.util.List;
import java.util.Set;

/**
 * Where an invocation comes from and who runs it.
 *
 * @param executorId     the executor the invocation is bound to
 * @param authorities    authorities delegated along with the invocation
 * @param subjects       the parties on whose behalf it runs
 * @param callers        the ids of the callers it originates from
 * @param executingAgent the agent actually running it
 */
public record InvocationContext(String executorId, List<AuthorityScope> authorities,
                                List<AccessSubject> subjects, Set<String> callers,
                                AccessSubject executingAgent) {

    public InvocationContext {
        authorities = authorities == null ? List.of() : List.copyOf(authorities);
        subjects = subjects == null ? List.of() : List.copyOf(subjects);
        callers = callers == null ? Set.of() : Set.copyOf(callers);
    }
}
