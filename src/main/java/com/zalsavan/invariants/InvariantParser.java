/*
 * Turns an invariant string into an InvariantExpression tree by recursive descent over one Cursor
 * that every method advances in place. parse drives the chain parseOrExpression,
 * parseAndExpression, parseComparisonExpression, parseUnaryExpression, parsePrimaryExpression, so
 * || binds loosest, then &&, then a single comparison, then prefix !. The literal and identifier
 * scanners read straight from the cursor's input and position. The whole trimmed input must be
 * consumed or parse fails.
 */
package com.zalsavan.invariants;

import com.zalsavan.exceptions.ZalsaVanException;

import java.util.ArrayList;
import java.util.List;

public class InvariantParser {

    /**
     * After the top-level expression, any leftover non-whitespace means the grammar stopped early:
     * "a < b < c" parses "a < b" and then fails on "< c".
     */
    public InvariantExpression parse(String invariant) {
        if (invariant == null || invariant.isBlank()) {
            throw new InvariantParseException("Empty invariant expression");
        }

        Cursor c = new Cursor(invariant.trim());
        InvariantExpression result = parseOrExpression(c);

        c.skipWhitespace();
        if (c.pos < c.input.length()) {
            throw new InvariantParseException(
                    "Unexpected characters after expression: " + c.input.substring(c.pos));
        }

        return result;
    }

    /**
     * Builds a left-leaning chain, so "a || b || c" becomes Or(Or(a, b), c); each operand is a
     * full &&-level expression, which gives && the higher precedence.
     */
    private InvariantExpression parseOrExpression(Cursor c) {
        InvariantExpression left = parseAndExpression(c);

        while (true) {
            c.skipWhitespace();
            if (!c.match("||")) break;
            InvariantExpression right = parseAndExpression(c);
            left = new InvariantExpression.Or(left, right);
        }

        return left;
    }

    private InvariantExpression parseAndExpression(Cursor c) {
        InvariantExpression left = parseComparisonExpression(c);

        while (true) {
            c.skipWhitespace();
            if (!c.match("&&")) break;
            InvariantExpression right = parseComparisonExpression(c);
            left = new InvariantExpression.And(left, right);
        }

        return left;
    }

    private InvariantExpression parseComparisonExpression(Cursor c) {
        InvariantExpression left = parseUnaryExpression(c);

        c.skipWhitespace();
        // Two-character operators are tried before their one-character prefixes, otherwise ">="
        // would match ">" and leave "=" as an operand; only one operator is consumed, so
        // comparisons do not chain.
        String[] ops = {"==", "!=", ">=", "<=", ">", "<"};
        for (String op : ops) {
            if (c.match(op)) {
                InvariantExpression right = parseUnaryExpression(c);
                return new InvariantExpression.Comparison(
                        left, InvariantExpression.ComparisonOp.fromSymbol(op), right);
            }
        }

        return left;
    }

    private InvariantExpression parseUnaryExpression(Cursor c) {
        c.skipWhitespace();

        // The operand of ! is another unary expression, so "!!x" nests two Not nodes, and "!a ==
        // b" parses as Comparison(Not(a), ==, b).
        if (c.match("!")) {
            return new InvariantExpression.Not(parseUnaryExpression(c));
        }

        return parsePrimaryExpression(c);
    }

    private InvariantExpression parsePrimaryExpression(Cursor c) {
        c.skipWhitespace();

        // Parenthesized expression
        if (c.match("(")) {
            InvariantExpression expr = parseOrExpression(c);
            c.skipWhitespace();
            if (!c.match(")")) {
                throw new InvariantParseException("Expected ')' at position " + c.pos);
            }
            return expr;
        }

        // Numeric literal
        if (Character.isDigit(c.peek()) || (c.peek() == '-' && c.pos + 1 < c.input.length()
                && Character.isDigit(c.input.charAt(c.pos + 1)))) {
            // A '-' is a sign only when a digit follows at once, so "-5" is a literal while "- 5"
            // falls through to the identifier branch and fails; there is no subtraction operator.
            return parseNumber(c);
        }

        // String literal
        if (c.peek() == '"' || c.peek() == '\'') {
            return parseString(c);
        }

        // Identifier or method call
        String identifier = parseIdentifier(c);
        // An empty identifier means the current character is no letter, digit or underscore,
        // including end of input. The true/false/null keywords below match case-sensitively on the
        // whole identifier, so "TRUE" or "trueValue" become field references.
        if (identifier.isEmpty()) {
            throw new InvariantParseException("Expected expression at position " + c.pos);
        }

        // Check for boolean and null literals
        if ("true".equals(identifier)) return new InvariantExpression.Literal(Boolean.TRUE);
        if ("false".equals(identifier)) return new InvariantExpression.Literal(Boolean.FALSE);
        if ("null".equals(identifier)) return new InvariantExpression.Literal(null);

        // Check for method call
        c.skipWhitespace();
        // An identifier followed by "(" is a call with a null target; arguments are full
        // expressions separated by commas, "f()" gives an empty list, and match skips whitespace
        // so "f( a , b )" also parses.
        if (c.match("(")) {
            List<InvariantExpression> args = new ArrayList<>();
            c.skipWhitespace();
            if (!c.match(")")) {
                args.add(parseOrExpression(c));
                while (c.match(",")) {
                    args.add(parseOrExpression(c));
                }
                if (!c.match(")")) {
                    throw new InvariantParseException("Expected ')' after method arguments");
                }
            }
            return new InvariantExpression.MethodCall(null, identifier, args);
        }

        // Check for qualified name (e.g., Math.abs)
        if (c.match(".")) {
            // Only one dot is handled: "a.b(x)" calls b on FieldRef(a), "a.b" becomes the single
            // FieldRef "a.b", and "a.b.c" leaves ".c" for parse to reject.
            String methodName = parseIdentifier(c);
            if (c.match("(")) {
                List<InvariantExpression> args = new ArrayList<>();
                c.skipWhitespace();
                if (!c.match(")")) {
                    args.add(parseOrExpression(c));
                    while (c.match(",")) {
                        args.add(parseOrExpression(c));
                    }
                    if (!c.match(")")) {
                        throw new InvariantParseException("Expected ')' after method arguments");
                    }
                }
                return new InvariantExpression.MethodCall(
                        new InvariantExpression.FieldRef(identifier), methodName, args);
            }
            // Qualified field name
            return new InvariantExpression.FieldRef(identifier + "." + methodName);
        }

        // Simple field reference
        return new InvariantExpression.FieldRef(identifier);
    }

    /**
     * Any dot selects Double, otherwise Long, so "3" gives 3L and "-2.5" gives -2.5; two dots or
     * digits beyond long range make this throw NumberFormatException rather than
     * InvariantParseException.
     */
    private InvariantExpression parseNumber(Cursor c) {
        int start = c.pos;
        if (c.peek() == '-') c.pos++;
        while (c.pos < c.input.length() && (Character.isDigit(c.peek()) || c.peek() == '.')) {
            c.pos++;
        }
        String numStr = c.input.substring(start, c.pos);
        if (numStr.contains(".")) {
            return new InvariantExpression.Literal(Double.parseDouble(numStr));
        }
        return new InvariantExpression.Literal(Long.parseLong(numStr));
    }

    /**
     * The closing quote must equal the opening one. A backslash skips the next character so an
     * escaped quote does not end the literal, but it stays in the value: 'it\'s' yields it\'s.
     * Running past the end, trailing backslash included, is reported as unterminated.
     */
    private InvariantExpression parseString(Cursor c) {
        char quote = c.input.charAt(c.pos++);
        int start = c.pos;
        while (c.pos < c.input.length() && c.input.charAt(c.pos) != quote) {
            if (c.input.charAt(c.pos) == '\\') c.pos++;
            c.pos++;
        }
        if (c.pos >= c.input.length()) {
            throw new InvariantParseException("Unterminated string literal");
        }
        String value = c.input.substring(start, c.pos);
        c.pos++; // Skip closing quote
        return new InvariantExpression.Literal(value);
    }

    /**
     * Accepts Unicode letters and digits plus '_', and returns an empty string without moving when
     * none are present.
     */
    private String parseIdentifier(Cursor c) {
        int start = c.pos;
        while (c.pos < c.input.length() && (Character.isLetterOrDigit(c.peek()) || c.peek() == '_')) {
            c.pos++;
        }
        return c.input.substring(start, c.pos);
    }

    /**
     * Read position over the trimmed input, shared by all parse methods; peek returns '\0' past
     * the end so lookahead needs no bounds test.
     */
    private static final class Cursor {
        final String input;
        int pos;

        Cursor(String input) {
            this.input = input;
            this.pos = 0;
        }

        char peek() {
            return pos < input.length() ? input.charAt(pos) : '\0';
        }

        /**
         * Consumes s only if it appears right after the skipped whitespace; there is no boundary
         * check, so "!" also matches the start of "!=".
         */
        boolean match(String s) {
            skipWhitespace();
            if (input.startsWith(s, pos)) {
                pos += s.length();
                return true;
            }
            return false;
        }

        void skipWhitespace() {
            while (pos < input.length() && Character.isWhitespace(input.charAt(pos))) {
                pos++;
            }
        }
    }

    public static class InvariantParseException extends ZalsaVanException {
        public InvariantParseException(String message) {
            super(message, false);
        }
    }
}
