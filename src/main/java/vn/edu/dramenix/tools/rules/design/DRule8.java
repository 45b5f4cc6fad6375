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
 * Each mutator method must use an existing (actual) field for updating values.
 * <pre>
 * let fields = {domain fields}
 * let muts   = { mutator-methods }
 * For each muts:
 *      If muts.refField == Null Then
 *          ERROR: no AttrRef defined.
 *      found := false
 *      If muts.refField == any(fields.name) Then
 *          found := true
 *      If !found Then
 *          ERROR: 'muts.refField' is not found.
 * </pre>
 */
public class DRule8 extends Rule {
    
    @Override
    public Collection<Feedback> evaluate(CompilationUnit cu, RuleStateTable ruleState) {
        Collection<FieldDeclaration> stateSpace = getStateSpace(cu, ruleState);
        if (stateSpace == null) {
            return null;
        }
        
        Collection<MethodDeclaration> mutators = getMutatorMethods(cu, ruleState);
        Collection<Feedback> fbs = new ArrayList<>();

        // A null collection of mutators passes quietly, unlike observers in DRule6.
        if (mutators == null) {
          return null;
        } else {
            mutators.forEach(mutator -> {
                String refField = ParserToolkit.getAttrRefValue(mutator);
                // A missing @AttrRef is an error here, whereas DRule6 skips such observers.
                if (refField == null) {
                    fbs.add(new FeedbackError(String.format("Mutator %s has no AttrRef defined.",
                            mutator.getNameAsString()
                    )));
                } else {
                    // A case-sensitive exact comparison against every state-space field name.
                    if (stateSpace.stream().filter(field -> {
                        return ParserToolkit.getFieldName(field).equals(refField);
                    }).count() == 0) {
                        fbs.add(new FeedbackError(String.format("Mutator %s@AttrRef('%s') matches no actual domain field.",
                                mutator.getNameAsString(),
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
