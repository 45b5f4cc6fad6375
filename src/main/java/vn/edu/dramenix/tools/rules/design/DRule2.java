package vn.edu.dramenix.tools.rules.design;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.CallableDeclaration;

import java.util.ArrayList;
import java.util.Collection;

import vn.edu.dramenix.tools.feedback.Feedback;
import vn.edu.dramenix.tools.feedback.FeedbackError;
import vn.edu.dramenix.tools.rules.Rule;
import vn.edu.dramenix.tools.rules.statetable.RuleStateTable;

/**
 * A class must have a behaviour space.
 * <pre>
 * For a class:
 * let beh = { behaviour space }
 * if beh == Null THEN
 *      error detected.
 * </pre>
 */
public class DRule2 extends Rule {
    
    /**
     * Like DRule1, this reports only a null behaviour space; an empty one passes.
     */
    @Override
    public Collection<Feedback> evaluate(CompilationUnit cu, RuleStateTable ruleState) {
        // Non-class units are skipped and give no feedback.
        if (this.isClass(cu)) {
            // An empty behaviour space is OK here; only NULL is rejected
            Collection<CallableDeclaration> behSpace = getBehaviourSpace(cu, ruleState);
            if (behSpace == null) {
                Collection<Feedback> fbs = new ArrayList<>();
                // The text says empty, but only a null behaviour space reaches this line.
                Feedback fb = new FeedbackError("Behaviour space must not be empty");
                fbs.add(fb);
                return fbs;
            }
        }
        return null;
    }

    
    
}
