package com.zalsavan.invariants;

import java.util.List;

/**
 * Parsed form of an invariant, precondition or postcondition, built by {@link InvariantParser}
 * and evaluated by {@link InvariantEvaluator}.
 */
public sealed interface InvariantExpression {

    /** A field of the target, read directly or through its getter; an all-caps name is an enum constant. */
    record FieldRef(String name) implements InvariantExpression {}

    /** A number, string, boolean or null literal. */
    record Literal(Object value) implements InvariantExpression {}

    /** A binary comparison such as {@code balance >= amount}. */
    record Comparison(InvariantExpression left, ComparisonOp op, InvariantExpression right)
            implements InvariantExpression {}

    /** Logical {@code &&}. */
    record And(InvariantExpression left, InvariantExpression right) implements InvariantExpression {}

    /** Logical {@code ||}. */
    record Or(InvariantExpression left, InvariantExpression right) implements InvariantExpression {}

    /** Logical {@code !}. */
    record Not(InvariantExpression expr) implements InvariantExpression {}

    /** A no-argument call such as {@code items.size()}; a null target means the checked object itself. */
    record MethodCall(InvariantExpression target, String methodName, List<InvariantExpression> args)
            implements InvariantExpression {}

    /** The comparison operators of the expression language. */
    enum ComparisonOp {
        EQ("=="), NE("!="), LT("<"), GT(">"), LE("<="), GE(">=");

        private final String symbol;

        ComparisonOp(String symbol) {
            this.symbol = symbol;
        }

        /**
         * The operator written as {@code symbol}.
         *
         * @throws IllegalArgumentException if the symbol is not one of {@code == != < > <= >=}
         */
        public static ComparisonOp fromSymbol(String symbol) {
            for (ComparisonOp op : values()) {
                if (op.symbol.equals(symbol)) {
                    return op;
                }
            }
            throw new IllegalArgumentException("Unknown comparison operator: " + symbol);
        }
    }
}
