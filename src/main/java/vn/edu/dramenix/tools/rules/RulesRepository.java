/*
 * Runs a list of rules against one parsed compilation unit. evaluate gives every rule in the list
 * the same fresh state table, so values one rule caches there are reused by later rules in that
 * run but not across calls. It gathers each rule's feedback, keyed by rule, into one result.
 */
package vn.edu.dramenix.tools.rules;

import com.github.javaparser.ast.CompilationUnit;

import java.util.Collection;

import vn.edu.dramenix.tools.feedback.Feedback;
import vn.edu.dramenix.tools.feedback.FeedbackResult;
import vn.edu.dramenix.tools.rules.design.DRule1;
import vn.edu.dramenix.tools.rules.design.DRule2;
import vn.edu.dramenix.tools.rules.design.DRule3;
import vn.edu.dramenix.tools.rules.design.DRule4;
import vn.edu.dramenix.tools.rules.design.DRule5;
import vn.edu.dramenix.tools.rules.design.DRule6;
import vn.edu.dramenix.tools.rules.design.DRule7;
import vn.edu.dramenix.tools.rules.design.DRule8;
import vn.edu.dramenix.tools.rules.statetable.RuleStateTable;

/**
 * A class holding predefined (all) rules for the rule-verification process.
 */
public class RulesRepository {

    /**
     * Private constructor, so only the static members are used.
     */
    private RulesRepository() {

    }

    public static RuleList createRuleList() {
        return new RuleList();
    }

    public static FeedbackResult evaluate(CompilationUnit cu, RuleList rules) {
        RuleStateTable ruleState     = new RuleStateTable();
        FeedbackResult ruleFb        = new FeedbackResult();
        
        // Rules run in list order, and a null from a rule means no feedback, so nothing is
        // recorded for it.
        rules.forEach(rule -> {
            Collection<Feedback> fbs = rule.evaluate(cu, ruleState);
            if (fbs != null) {
                ruleFb.add(rule, fbs);
            }
        });

        // Callers get null rather than an empty result when no rule reported anything.
        if (ruleFb.isEmpty()) {
            return null;
        } 
        return ruleFb;
    }

    /**
     * The list of Essential-Rules
     */
    public final static RuleList DesignEssentialRules = RulesRepository.createRuleList()
            .add(new DRule1())
            .add(new DRule2())
            .add(new DRule3())
            .add(new DRule4())
            .add(new DRule5())
            .add(new DRule6())
            .add(new DRule7())
            .add(new DRule8());

    
    
}
