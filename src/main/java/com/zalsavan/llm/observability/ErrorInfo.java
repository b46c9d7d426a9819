package com.zalsavan.llm.observability;

/**
 * Why an LLM call failed.
 *
 * @param httpStatus        the provider's HTTP status, or null when there was none
 * @param providerErrorCode the provider's own error code, or null
 */
public record ErrorInfo(String errorClass,
                        String errorMessage,
                        Integer httpStatus,
                        String providerErrorCode,
                        boolean retryable) {
}
