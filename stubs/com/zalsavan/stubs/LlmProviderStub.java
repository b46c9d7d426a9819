package com.zalsavan.stubs;

import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for an LLM provider (a hosted chat-model server, which these machines don't have).
 *
 * <p>The answer is worked out from the prompt, never a fixed text:</p>
 * <ul>
 *   <li>a prompt with a {@code CONSENSUS POINTS:} list gets those points joined into sentences;</li>
 *   <li>a prompt with {@code --- <model> Response ---} sections gets the distinct sentences of all
 *       the sections, in order;</li>
 *   <li>any other prompt gets its own sentences restated.</li>
 * </ul>
 *
 * <p>{@link #setFailing(boolean)} makes calls fail as an unreachable provider would.</p>
 */
public class LlmProviderStub implements LLMClient {

    private static final Pattern SENTENCE = Pattern.compile("[^.!?\\n]+[.!?]?");

    private volatile boolean failing;

    /** When true, every call throws instead of answering. */
    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    @Override
    public ChatResponse chat(String prompt, Optional<String> systemPrompt, Optional<Double> temperature,
                             Optional<Integer> maxTokens) {
        if (failing) {
            throw new IllegalStateException("LLM provider unavailable");
        }
        List<String> points = listAfter(prompt, "CONSENSUS POINTS:");
        if (!points.isEmpty()) {
            return new ChatResponse(joinSentences(points));
        }
        List<String> sections = responseSections(prompt);
        if (!sections.isEmpty()) {
            return new ChatResponse(joinSentences(sentences(String.join(" ", sections))));
        }
        return new ChatResponse(joinSentences(sentences(prompt)));
    }

    /** The "- " items of the list that follows the header line, up to the first other line. */
    private static List<String> listAfter(String prompt, String header) {
        List<String> items = new ArrayList<>();
        boolean inList = false;
        for (String line : prompt.split("\n")) {
            String t = line.trim();
            if (t.equals(header)) {
                inList = true;
            } else if (inList && t.startsWith("- ")) {
                items.add(t.substring(2));
            } else if (inList) {
                break;
            }
        }
        return items;
    }

    /** The texts under each "--- X Response ---" line, up to the next blank line. */
    private static List<String> responseSections(String prompt) {
        List<String> sections = new ArrayList<>();
        boolean inSection = false;
        for (String line : prompt.split("\n")) {
            if (line.startsWith("--- ") && line.endsWith(" Response ---")) {
                sections.add("");
                inSection = true;
            } else if (inSection && !line.isBlank()) {
                sections.set(sections.size() - 1, (sections.get(sections.size() - 1) + " " + line).trim());
            } else {
                inSection = false;
            }
        }
        return sections;
    }

    /** The sentences of a text with their closing marks; the same sentence only once. */
    private static List<String> sentences(String text) {
        Map<String, String> distinct = new LinkedHashMap<>();
        Matcher m = SENTENCE.matcher(text);
        while (m.find()) {
            String t = m.group().trim();
            if (!t.isEmpty()) {
                distinct.putIfAbsent(t.toLowerCase(Locale.ROOT), t);
            }
        }
        return new ArrayList<>(distinct.values());
    }

    /** Each sentence upper-cased at its start and closed with a full stop unless it has a mark. */
    private static String joinSentences(List<String> parts) {
        StringBuilder out = new StringBuilder();
        for (String p : parts) {
            if (!out.isEmpty()) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1));
            if (".!?".indexOf(p.charAt(p.length() - 1)) < 0) {
                out.append('.');
            }
        }
        return out.toString();
    }
}
