package vn.edu.dramenix.tools.rules.design;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;

import java.util.ArrayList;
import java.util.Collection;

import utils.OptType;

import vn.edu.dramenix.tools.feedback.Feedback;
import vn.edu.dramenix.tools.feedback.FeedbackError;
import vn.edu.dramenix.tools.rules.Rule;
import vn.edu.dramenix.tools.rules.statetable.RuleStateTable;
import vn.edu.dramenix.tools.utils.ParserToolkit;

/**
 * Each mutable field must have at least one corresponding (i.e. @AttrRef) domain-mutator method.
 * <pre>
 * let fields = {mutable domain-fields}
 * let muts = {domain mutator-methods}
 * For each field:
 *      If no mut has refField == field.name Then
 *          ERROR
 * </pre>
 */
public class DRule7 extends Rule {
    
    @Override
    public Collection<Feedback> evaluate(CompilationUnit cu, RuleStateTable ruleState) {
        // Check for design state
        Collection<FieldDeclaration> mutableFields = getMutableFields(cu, ruleState);
        if (mutableFields == null) {
            return null;
        }
        
        Collection<Feedback> fbs = new ArrayList<>();        
        mutableFields.forEach(field -> {
            String fieldName = ParserToolkit.getFieldName(field);
            
            // Look up the mutator referencing this field
            MethodDeclaration refMethod = getRefDomainMethodByOptType(cu, ruleState, fieldName, OptType.Mutator);
            // Any mutator whose @AttrRef matches is enough; how many parameters it has and what it
            // does are not checked.
            if (refMethod == null) {
                fbs.add(new FeedbackError(String.format("No suitable mutator method is found for mutable field '%s'",
                        fieldName)));
            }
            
        });
   
        if (fbs.isEmpty()) {
            return null;
        }
        return fbs;
    }
    
}
