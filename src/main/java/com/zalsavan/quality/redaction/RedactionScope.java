package com.zalsavan.quality.redaction;

/**
 * The subsystem boundary doing the redaction. Carried alongside the
 * {@code EventContext} so the redactor can apply per-scope handling.
 */
public enum RedactionScope {

    /** Structured / unstructured log attributes before reaching sinks. */
    LOG_ATTR,

    /** Before a prompt is sent to an LLM provider. */
    LLM_PROMPT,

    /** On every LLM response, before embedding into runtime objects / persistence. */
    LLM_RESPONSE,

    /** Persisting {@link com.zalsavan.memory.MemoryStore} content. */
    MEMORY_WRITE,

    /** Tool invocation arguments. */
    TOOL_INPUT,

    /** Tool responses returned to the LLM. */
    TOOL_OUTPUT,

    /** Stack traces / {@code ErrorInfo.errorMessage} captured at failure points. */
    ERROR_TRACE
}
