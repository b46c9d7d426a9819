package com.zalsavan.invariants;

import com.zalsavan.exceptions.ZalsaVanException;
import com.zalsavan.quality.internal.ReflectionUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Evaluates InvariantExpression AST against a target object.
 *
 * <p>Supports field access via getter or direct field access,
 * and evaluates all expression types including:
 * <ul>
 *   <li>Comparisons (==, !=, <, >, <=, >=)</li>
 *   <li>Logical operators (&&, ||, !)</li>
 *   <li>Method calls (size(), isEmpty(), getStatus())</li>
 *   <li>Literals (number, string, boolean, null)</li>
 *   <li>Field references</li>
 * </ul>
 *
 * @see InvariantExpression
 * @see InvariantParser
 */
public class InvariantEvaluator {
    
    private static final Logger logger = LoggerFactory.getLogger(InvariantEvaluator.class);
    
    /**
     * Bound per cache. Once full, lookups still work but new results are not stored, and nothing
     * is evicted.
     */
    private static final int MAX_CACHE_SIZE = 512;
    /**
     * Static and shared by all evaluators. Keys combine the class name and member name, so classes
     * never collide.
     */
    private static final Map<String, Field> fieldCache = new ConcurrentHashMap<>();
    private static final Map<String, Method> methodCache = new ConcurrentHashMap<>();
    
    private final Object target;
    private final Class<?> targetClass;
    
    /**
     * Creates a new evaluator for the given target object.
     *
     * @param target the object to evaluate against
     * @throws NullPointerException if target is null
     */
    public InvariantEvaluator(Object target) {
        this.target = Objects.requireNonNull(target, "Target cannot be null");
        this.targetClass = target.getClass();
    }
    
    /**
     * Evaluates an expression to a value.
     *
     * @param expr the expression to evaluate
     * @return the evaluated value (Boolean for conditions, actual value for field references)
     * @throws InvariantEvaluationException if evaluation fails
     */
    public Object evaluate(InvariantExpression expr) {
        return switch (expr) {
            case InvariantExpression.FieldRef ref -> evaluateFieldRef(ref);
            case InvariantExpression.Literal lit -> lit.value();
            case InvariantExpression.Comparison comp -> evaluateComparison(comp);
            case InvariantExpression.And and -> evaluateAnd(and);
            case InvariantExpression.Or or -> evaluateOr(or);
            case InvariantExpression.Not not -> evaluateNot(not);
            case InvariantExpression.MethodCall call -> evaluateMethodCall(call);
        };
    }
    
    /**
     * Evaluates expression and returns boolean result.
     *
     * @param expr the expression to evaluate
     * @return true if condition is satisfied, false otherwise
     */
    public boolean evaluateAsBoolean(InvariantExpression expr) {
        Object result = evaluate(expr);
        if (result instanceof Boolean b) {
            return b;
        }
        // Null is false, any non-zero number is true (NaN too), a non-empty string is true, and
        // any other object is true.
        if (result == null) {
            return false;
        }
        // Convert non-boolean to boolean
        if (result instanceof Number n) {
            return n.doubleValue() != 0;
        }
        if (result instanceof String s) {
            return !s.isEmpty();
        }
        return true;
    }
    
    // ==================== EVALUATION METHODS ====================
    
    private Object evaluateFieldRef(InvariantExpression.FieldRef ref) {
        String fieldName = ref.name();

        // Handle enum constant references (all-uppercase identifiers)
        // e.g., COMPLETED, RUNNING, PENDING
        if (fieldName.equals(fieldName.toUpperCase(Locale.ROOT)) && !fieldName.equals("NULL")) {
            return resolveEnumConstant(fieldName);
        }

        return getFieldValue(fieldName);
    }

    /**
     * Resolves an enum constant by searching all enum types on the target class.
     * Handles identifiers like COMPLETED, RUNNING, PENDING used in invariant expressions.
     */
    private Object resolveEnumConstant(String name) {
        for (Field field : getAllFields(targetClass)) {
            if (field.getType().isEnum()) {
                try {
                    for (Object enumConst : field.getType().getEnumConstants()) {
                        if (((Enum<?>) enumConst).name().equals(name)) {
                            return enumConst;
                        }
                    }
                } catch (Exception e) {
                    logger.warn("Failed to resolve enum constant '{}' on field type {}: {}",
                        name, field.getType().getName(), e.getMessage());
                }
            }
        }
        // Return as String to allow string comparison fallback
        return name;
    }
    
    private Object getFieldValue(String fieldName) {
        String cacheKey = targetClass.getName() + "." + fieldName;
        
        // First try direct field access with caching
        try {
            // A field of this name wins over a getter. The getter is tried only when no field
            // exists.
            Field field = cachedField(cacheKey, fieldName);
            if (field != null) {
                return field.get(target);
            }
        } catch (IllegalAccessException e) {
            throw new InvariantEvaluationException(
                "Cannot access field: " + fieldName, e);
        }
        
        // Try getter method with caching
        try {
            // Example: "count" gives "getCount". "is" getters are not tried.
            String getterName = "get" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
            // The key adds "()" to the field key, not the getter name.
            Method getter = cachedMethod(cacheKey + "()", getterName);
            if (getter != null) {
                return getter.invoke(target);
            }
        } catch (Exception e) {
            throw new InvariantEvaluationException(
                "Cannot invoke getter for: " + fieldName, e);
        }
        
        throw new InvariantEvaluationException("Field not found: " + fieldName);
    }
    
    private Field cachedField(String cacheKey, String fieldName) {
        Field cached = fieldCache.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        Field found = findField(fieldName);
        if (found != null && fieldCache.size() < MAX_CACHE_SIZE) {
            fieldCache.putIfAbsent(cacheKey, found);
        }
        return found;
    }
    
    private Method cachedMethod(String cacheKey, String methodName) {
        Method cached = methodCache.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        Method found = findMethod(methodName);
        if (found != null && methodCache.size() < MAX_CACHE_SIZE) {
            methodCache.putIfAbsent(cacheKey, found);
        }
        return found;
    }

    private Field findField(String name) {
        for (Field field : getAllFields(targetClass)) {
            if (field.getName().equals(name)) {
                // Lets private fields be read.
                field.setAccessible(true);
                return field;
            }
        }
        return null;
    }
    
    private Method findMethod(String name) {
        for (Method method : targetClass.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == 0) {
                return method;
            }
        }
        return null;
    }
    
    private static Field[] getAllFields(Class<?> clazz) {
        return ReflectionUtils.getAllFields(clazz);
    }
    
    private Boolean evaluateComparison(InvariantExpression.Comparison comp) {
        Object left = evaluate(comp.left());
        Object right = evaluate(comp.right());
        
        return switch (comp.op()) {
            case EQ -> objectEquals(left, right);
            case NE -> !objectEquals(left, right);
            case LT -> compare(left, right) < 0;
            case GT -> compare(left, right) > 0;
            case LE -> compare(left, right) <= 0;
            case GE -> compare(left, right) >= 0;
        };
    }
    
    private boolean objectEquals(Object a, Object b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        // Compare enums by name
        if (a instanceof Enum<?> ea && b instanceof Enum<?> eb) {
            // Constants of different enum types with the same name compare equal.
            return ea.name().equals(eb.name());
        }
        // Compare enum-like identifiers against string (e.g., COMPLETED == "COMPLETED")
        if (a instanceof Enum<?> ea && b instanceof String s) {
            return ea.name().equals(s);
        }
        if (a instanceof String s && b instanceof Enum<?> eb) {
            return s.equals(eb.name());
        }
        if (a instanceof Number na && b instanceof Number nb) {
            // Numbers compare by double value, so 1 == 1.0 holds across Integer, Long and Double.
            return na.doubleValue() == nb.doubleValue();
        }
        return Objects.equals(a, b);
    }
    
    @SuppressWarnings("unchecked")
    private int compare(Object a, Object b) {
        // Ordering with null throws, while == and != with null return a boolean.
        if (a == null || b == null) {
            throw new InvariantEvaluationException("Cannot compare null values");
        }
        if (a instanceof Number na && b instanceof Number nb) {
            return Double.compare(na.doubleValue(), nb.doubleValue());
        }
        // Only when b's class is a's class or one of its supertypes. Example: Integer against
        // String throws.
        if (a instanceof Comparable<?> ca && b.getClass().isAssignableFrom(a.getClass())) {
            return ((Comparable<Object>) ca).compareTo(b);
        }
        throw new InvariantEvaluationException(
            "Cannot compare: " + a.getClass() + " and " + b.getClass());
    }
    
    private Boolean evaluateAnd(InvariantExpression.And and) {
        // Short-circuits, so "items != null && items.size() > 0" never calls size on null.
        return evaluateAsBoolean(and.left()) && evaluateAsBoolean(and.right());
    }
    
    private Boolean evaluateOr(InvariantExpression.Or or) {
        return evaluateAsBoolean(or.left()) || evaluateAsBoolean(or.right());
    }
    
    private Boolean evaluateNot(InvariantExpression.Not not) {
        return !evaluateAsBoolean(not.expr());
    }
    
    private Object evaluateMethodCall(InvariantExpression.MethodCall call) {
        // Without an explicit receiver, the method is called on the checked object itself.
        Object targetObj = call.target() != null ? evaluate(call.target()) : target;
        if (targetObj == null) {
            throw new InvariantEvaluationException("Cannot call method on null");
        }
        
        try {
            // Only public no-arg methods are considered, and the first match wins.
            Method method = findMethodByName(targetObj.getClass(), call.methodName());
            if (method == null) {
                throw new InvariantEvaluationException(
                    "Method not found: " + call.methodName());
            }
            return method.invoke(targetObj);
        } catch (Exception e) {
            throw new InvariantEvaluationException(
                "Cannot invoke method: " + call.methodName(), e);
        }
    }
    
    private Method findMethodByName(Class<?> clazz, String name) {
        for (Method method : clazz.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == 0) {
                if (method.trySetAccessible()) {
                    return method;
                }
                // A hidden class, such as the list behind List.of(), is called through the public
                // supertype that declares the method.
                for (Class<?> type : clazz.getInterfaces()) {
                    Method declared = findMethodByName(type, name);
                    if (declared != null) {
                        return declared;
                    }
                }
                return clazz.getSuperclass() == null ? null : findMethodByName(clazz.getSuperclass(), name);
            }
        }
        return null;
    }
    
    /**
     * Exception thrown when expression evaluation fails.
     */
    public static class InvariantEvaluationException extends ZalsaVanException {
        public InvariantEvaluationException(String message) {
            super(message, false);
        }
        
        public InvariantEvaluationException(String message, Throwable cause) {
            super(message, cause, false);
        }
    }
}
