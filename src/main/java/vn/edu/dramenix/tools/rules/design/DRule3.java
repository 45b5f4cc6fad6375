package vn.edu.dramenix.tools.rules.design;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.FieldDeclaration;

import java.util.ArrayList;
import java.util.Collection;

import vn.edu.dramenix.tools.feedback.Feedback;
import vn.edu.dramenix.tools.feedback.FeedbackWarning;
import vn.edu.dramenix.tools.rules.Rule;
import vn.edu.dramenix.tools.rules.statetable.RuleStateTable;
import vn.edu.dramenix.tools.utils.ParserToolkit;
import vn.edu.dramenix.tools.utils.parser.statespace.FieldDef;

/**
 * Each number-type domain field should have @DomainConstraint.min and/or @DomainConstraint.max specified.
 * <pre>
 * For a class:
 *      for each domain field:
 *          If field.type == Number Then
 *              If min/max of field.@DomainConstraint is not defined Then
 *                  WARNING: field should have min and/or max specified
 * </pre>
 */
public class DRule3 extends Rule {

    /**
     * Warns once for each numeric domain field that lacks both min and max. Returns null when
     * there are no warnings, or when the unit is not a class or has no state space.
     */
    @Override
    public Collection<Feedback> evaluate(CompilationUnit cu, RuleStateTable ruleState) {
        // Check for design state 
        if (!this.isClass(cu)) {
            return null;
        }

        Collection<FieldDeclaration> stateSpace = getStateSpace(cu, ruleState);
        if (stateSpace == null) {
            return null;
        }

        Collection<Feedback> fbs = new ArrayList<>();
        stateSpace.forEach(field -> {
            // A null fdef is passed straight to isFieldTypeNumeric; fdef.getName() below is only
            // called when that check returns true.
            FieldDef fdef = getDomainFieldDef(field, ruleState);
            Feedback fb = null;

            // Only check for numeric-type fields
            boolean isTypeNumeric = ParserToolkit.isFieldTypeNumeric(fdef);
            // Fields that are not numeric produce no feedback, whatever their constraints.
            if (isTypeNumeric) {
                String fieldName = fdef.getName();
                boolean isMinOrMaxDef = ParserToolkit.isFieldMinMaxDefined(fdef);
                if (!isMinOrMaxDef) {
                    fb = new FeedbackWarning(new StringBuilder("Number-typed domain field (")
                            .append(fieldName)
                            .append(") should have @DomainConstraint.min and/or max specified")
                            .toString()
                    );
                    fbs.add(fb);
                }
            }
            
            
        });
        // Returns null rather than an empty list, following the convention used in
        // RulesRepository.evaluate.
        if (fbs.isEmpty()) {
            return null;
        }
        return fbs;
    }

}
