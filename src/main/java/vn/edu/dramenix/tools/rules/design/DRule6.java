package vn.edu.dramenix.tools.rules.design;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;

import java.util.ArrayList;
import java.util.Collection;

import vn.edu.dramenix.tools.feedback.Feedback;
import vn.edu.dramenix.tools.feedback.FeedbackError;
import vn.edu.dramenix.tools.rules.Rule;
import vn.edu.dramenix.tools.rules.statetable.RuleStateTable;
import vn.edu.dramenix.tools.utils.ParserToolkit;

/**
 * Any domain observer must use existing (actual) fields for retrieving values.
 * <pre>
 * let fields = {domain fields}
 * let obs    = { observer-methods }
 * For each obs:
 *      For each field:
 *          found := false;
 *          if obs.refField == any(fields.name):
 *              found := true;
 *          if !found Then
 *              ERROR: 'obs.refField' is not found.
 * </pre>
 */
public class DRule6 extends Rule {
    
    /**
     * Unlike DRule1 to DRule5, there is no isClass check; the rule depends only on a non-null
     * state space.
     */
    @Override
    public Collection<Feedback> evaluate(CompilationUnit cu, RuleStateTable ruleState) {
        Collection<FieldDeclaration> stateSpace = getStateSpace(cu, ruleState);
        if (stateSpace == null) {
            return null;
        }
        
        Collection<MethodDeclaration> observers = getObserverMethods(cu, ruleState);
        Collection<Feedback> fbs = new ArrayList<>();

        // A null observer collection is reported as an error. An empty collection yields no
        // feedback.
        if (observers == null) {
            fbs.add(new FeedbackError("At least one domain observer method must be specified."));
        } else {
            observers.forEach(observer -> {
                String refField = ParserToolkit.getAttrRefValue(observer);
                // Observers without @AttrRef are skipped, unlike in DRule8, where they are an
                // error.
                if (refField != null) {
                    if (stateSpace.stream().filter(field -> {
                        // Compares names exactly, so the check is case-sensitive.
                        return ParserToolkit.getFieldName(field).equals(refField);
                    }).count() == 0) {
                        fbs.add(new FeedbackError(String.format("Observer %s@AttrRef('%s') matches no actual domain field.",
                                observer.getNameAsString(),
                                refField)));
                    }
                }
            });
        }

        if (fbs.isEmpty()) {
            return null;
        }

        return fbs;
    }
    
}
