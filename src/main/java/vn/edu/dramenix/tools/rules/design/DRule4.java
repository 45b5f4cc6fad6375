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
 * Each String-type domain field should have @DomainConstraint.length specified.
 * <pre>
 * For a class:
 * for each domain field:
 * If field.type == String Then
 * If field.@DomainConstraint.length == Null Then
 * WARNING: String-type domain field should have @DomainConstraint.length specified
 * </pre>
 */
public class DRule4 extends Rule {

    /**
     * Warns once for each String domain field without a length constraint. Returns null when there
     * are no warnings, or when the unit is not a class or has no state space.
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
            // The definition comes from the shared cache, so DRule3 and DRule4 parse each field
            // only once between them.
            FieldDef fdef = getDomainFieldDef(field, ruleState);
            Feedback fb = null;

            // Only check for string-type fields
            boolean isTypeString = ParserToolkit.isFieldTypeString(fdef);
            // Only fields that ParserToolkit reports as String-typed are checked.
            if (isTypeString) {
                String fieldName = fdef.getName();
                boolean isLengthDef = ParserToolkit.isFieldLengthDefined(fdef);
                if (!isLengthDef) {
                    fb = new FeedbackWarning(new StringBuilder("String-typed domain field (")
                            .append(fieldName)
                            .append(") should have @DomainConstraint.length specified")
                            .toString()
                    );
                    fbs.add(fb);
                }
            }

        });
        // Returns null rather than an empty list when every String field has a length.
        if (fbs.isEmpty()) {
            return null;
        }
        
        return fbs;
    }

}
