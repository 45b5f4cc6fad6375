package vn.edu.dramenix.tools.rules.design;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.Parameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import vn.edu.dramenix.tools.feedback.Feedback;
import vn.edu.dramenix.tools.feedback.FeedbackError;
import vn.edu.dramenix.tools.rules.Rule;
import vn.edu.dramenix.tools.rules.statetable.RuleStateTable;
import vn.edu.dramenix.tools.utils.ParserToolkit;

/**
 * A constructor must exist whose parameters reference (via @AttrRef) exactly the required fields.
 * <pre>
 * For a class:
 * let reqFields = { required domain fields }
 * let constrs = { constructor-methods }
 * If constrs == Null Then
 * Display Error
 * For all constructors c:
 * If reqFields.size == c.params.size Then
 * found := true
 * For all fields f:
 * If exactly one param references f Then found := true
 * Else found := false; break;
 * If found Then break;
 * If !found Then
 * Display Error
 * </pre>
 */
public class DRule5 extends Rule {

    @Override
    public Collection<Feedback> evaluate(CompilationUnit cu, RuleStateTable ruleState) {
        // Check for design state 
        if (!this.isClass(cu)) {
            return null;
        }

        Collection<FieldDeclaration> requiredFields = getRequiredFields(cu, ruleState);
        if (requiredFields == null) {
            return null;
        }

        // Must have at least one constructor
        Collection<CallableDeclaration> domConstructors = getDomainConstructors(cu, ruleState);
        Collection<Feedback> fbs = new ArrayList<>();

        // A null collection from getDomainConstructors is reported as missing constructors.
        if (domConstructors != null) {
            // Starts false, so an empty constructor list is flagged too.
            boolean foundConstr = false;

            // The loop keeps looking until one constructor satisfies every check. foundConstr
            // therefore reflects only the last constructor examined.
            for (CallableDeclaration constrObj : domConstructors) {
                // The cast assumes that the domain constructors are all ConstructorDeclaration
                // nodes.
                ConstructorDeclaration constr = (ConstructorDeclaration) constrObj;
                List<Parameter> params = constr.getParameters();

                // A constructor must has params.size == fields.size
                if (params.size() != requiredFields.size()) {
                    foundConstr = false;
                    continue;
                } else {
                    foundConstr = true;
                }

                // And for each field, there must be a param that references it
                for (FieldDeclaration field : requiredFields) {
                    String fieldName = ParserToolkit.getFieldName(field);
                    
                    long matchCount = params.stream().filter(param -> {
                        return fieldName.equals(ParserToolkit.getAttrRefValue(param));
                    }).count();
                    
                    // A duplicate reference is reported for every such constructor, even if a
                    // later constructor passes, so the rule can emit feedback while still
                    // succeeding.
                    if (matchCount > 1) {
                        fbs.add(new FeedbackError((new StringBuilder()).append(params.size())
                                .append("-parameter constructor: more than 1 parameters reference same field '")
                                .append(fieldName).append("'")
                                .toString())
                        );
                        foundConstr = false;
                        break;
                    }
                    
                    if (matchCount == 0) {
                        foundConstr = false;
                        break;
                    }
                }
                // Stops at the first constructor that matches fully; any remaining constructors
                // are not checked.
                if (foundConstr) {
                    break;
                }
            }

            if (!foundConstr) {
                fbs.add(new FeedbackError("A required constructor is needed, whose parameters reference (via @AttrRef) all the required fields."));
            }
        } else {
            fbs.add(new FeedbackError("At least one domain constructor is required but none is found."));
        }

        if (fbs.isEmpty()) {
            return null;
        }
        return fbs;
    }

}
