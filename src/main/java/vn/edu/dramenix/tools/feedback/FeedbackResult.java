/*
 * Groups the feedbacks found for one unit by rule, and prints each rule followed by its feedbacks,
 * one indented line each.
 */
package vn.edu.dramenix.tools.feedback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import vn.edu.dramenix.tools.rules.Rule;

/**
 * The feedbacks of the rules evaluated on a unit, in the order of the rules.
 */
public class FeedbackResult {
	private Map<Rule, Collection<Feedback>> feedbackMap = new LinkedHashMap<>();

	public void add(Rule rule, Collection<Feedback> feedbacks) {
		// A rule added again appends to its existing list and keeps its first place; adding an
		// empty collection still registers the rule, so isEmpty turns false.
		feedbackMap.computeIfAbsent(rule, r -> new ArrayList<>()).addAll(feedbacks);
	}

	public boolean isEmpty() {
		return feedbackMap.isEmpty();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Rule, Collection<Feedback>> e : feedbackMap.entrySet()) {
			sb.append(e.getKey()).append(":\n");
			for (Feedback fb : e.getValue()) {
				sb.append("  ").append(fb).append("\n");
			}
		}
		return sb.toString();
	}
}
