package vn.edu.dramenix.tools.rules.design;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.FieldDeclaration;

import java.util.ArrayList;
import java.util.Collection;

import vn.edu.dramenix.tools.feedback.Feedback;
import vn.edu.dramenix.tools.feedback.FeedbackError;
import vn.edu.dramenix.tools.rules.Rule;
import vn.edu.dramenix.tools.rules.statetable.RuleStateTable;

/**
 * For a class, check if the state space (of domain fields) exists (meaning, a possibly empty set is accepted, but Null is rejected)
 * <pre>
 * For a class:
 *      let fields = {domain fields}
 *          if fields == Null Then error is detected
 * </pre>
 */
public class DRule1 extends Rule {
    
    /**
     * Fires only when getStateSpace returns null; an empty collection passes. The message says
     * "empty", but only null triggers it.
     */
    @Override
    public Collection<Feedback> evaluate(CompilationUnit cu, RuleStateTable ruleState) {
        // When the unit is not a class, the rule yields no feedback at all.
        if (this.isClass(cu)) {
            // An empty state space is OK here; only NULL is rejected
            Collection<FieldDeclaration> stateSpace = getStateSpace(cu, ruleState);
            if (stateSpace == null) {
                Collection<Feedback> fbs = new ArrayList<>();
                // The text says empty, but only a null state space reaches this line.
                Feedback fb = new FeedbackError("State space must not be empty");
                fbs.add(fb);
                return fbs;
            }
        }
        return null;
    }

    
    
}
