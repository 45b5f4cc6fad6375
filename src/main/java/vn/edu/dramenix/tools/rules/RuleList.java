/*
 * Holds rules in insertion order in an ArrayList. add returns the list itself so calls can be
 * chained, and forEach passes each rule to the caller's action in that same order.
 */
package vn.edu.dramenix.tools.rules;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A Class Representing a list of Rules.
 *
 */
public class RuleList {

    // Fields
    // ------
    private List<Rule> rulesList;

    // Operations
    // ----------
    public RuleList add(Rule rule) {
        this.rulesList.add(rule);
        // Returning this lets a whole rule list be built in one chained expression.
        return this;
    }

    public void forEach(Consumer<Rule> action) {
        this.rulesList.forEach(action);
    }

    // Constructor
    // -----------
    public RuleList() {
        this.rulesList  = new ArrayList<>();
    }

    @Override
    public String toString() {
        if (rulesList != null) {
            return rulesList.toString();
        }
        return "{}";
    }
}
