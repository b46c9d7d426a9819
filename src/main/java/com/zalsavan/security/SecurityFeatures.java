package com.zalsavan.security;

import com.zalsavan.annotations.AuditLog;
import com.zalsavan.annotations.Security;

import java.lang.reflect.Method;
import java.util.List;

/**
 * The {@link Security} settings in effect for an action: the method's annotation, else its
 * host class's, else none (everything off).
 */
public record SecurityFeatures(boolean encryptParams, boolean encryptResult, int securityTimeout,
                               List<String> maskFields, boolean sensitive, Security.AuditLevel audit) {

    private static final SecurityFeatures NONE =
            new SecurityFeatures(false, false, 0, List.of(), false, Security.AuditLevel.NONE);

    /** Resolves the settings of {@code method} on {@code host}; either may be null. */
    public static SecurityFeatures of(Object host, Method method) {
        Security security = find(Security.class, host, method);
        if (security == null) {
            return NONE;
        }
        return new SecurityFeatures(security.encryptParams(), security.encryptResult(),
                security.timeout(), List.of(security.maskFields()), security.sensitive(),
                security.audit());
    }

    /** The {@link AuditLog} of the method, else of the host's class, else null. */
    public static AuditLog auditLog(Object host, Method method) {
        return find(AuditLog.class, host, method);
    }

    /** Whether a security timeout applies. */
    public boolean timed() {
        return securityTimeout > 0;
    }

    /** Whether an audit record is written. */
    public boolean audited() {
        return audit != Security.AuditLevel.NONE;
    }

    private static <A extends java.lang.annotation.Annotation> A find(Class<A> type, Object host, Method method) {
        A annotation = method == null ? null : method.getAnnotation(type);
        if (annotation == null && host != null) {
            annotation = host.getClass().getAnnotation(type);
        }
        return annotation;
    }
}
