package vn.edu.dramenix.tools.rules;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;

import java.util.Collection;
import java.util.Optional;

import utils.OptType;

import vn.edu.dramenix.tools.feedback.Feedback;
import vn.edu.dramenix.tools.rules.statetable.RuleStateTable;
import vn.edu.dramenix.tools.utils.ParserToolkit;
import vn.edu.dramenix.tools.utils.parser.statespace.FieldDef;

/**
 * Base for design rules. Each rule gets a sequential id at construction, and subclasses read
 * cached design elements through the shared RuleStateTable, so computed values are reused across
 * rules evaluated on the same unit.
 */
public abstract class Rule {

    // Rule ID handling
    //------------------
    private int id;
    
    /**
     * Shared by all subclasses and never reset; ids start at 1 and follow construction order, so
     * the eight rules in the essential list get 1 to 8 if they are the first rules built.
     */
    private static int idCounter = 0;
    
    // Rule Logic
    //-----------
    abstract public Collection<Feedback> evaluate(CompilationUnit cu, RuleStateTable ruleState);

    // Rule base functions
    //--------------------
    public Rule() {
        // Pre-increment, so the first rule built gets id 1. The increment is not synchronized.
        this.id = ++Rule.idCounter;
    }

    
    // Rule ID
    //--------------
    
    public int getId() {
        return this.id;
    }
    
    @Override
    public String toString() {
        // Gives "Rule#3" for the rule with id 3; RuleList.toString relies on this.
        return (new StringBuilder("Rule#")).append(getId()).toString();
    }
    
    
    // Reusable sub-routines
    //----------------------
    
    protected boolean isClass(CompilationUnit cu) {
        // True only when the top-level class exists and ParserToolkit accepts it; a null top-level
        // declaration gives false.
        ClassOrInterfaceDeclaration cd = ParserToolkit.getTopLevelClass(cu);
        if (cd != null) {
            if (ParserToolkit.isClassOrInterface(cd)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Search for the state space, preferably from the state table
     * (since computing re-usable elements is expensive)
     */
    protected final Collection<FieldDeclaration> getStateSpace(CompilationUnit cu, RuleStateTable ruleState) {
        // Handle reusable components
        final String key = "design.state.space";
        @SuppressWarnings("unchecked")
		Collection<FieldDeclaration> stateSpace = (Collection<FieldDeclaration>) ruleState.get(key);

        // A null result is never cached, so a unit without a state space is recomputed on every
        // call.
        if (stateSpace == null) {
            // Compute the state space
            stateSpace = ParserToolkit.getStateSpace(cu);
            if (stateSpace != null) {
                ruleState.put(key, stateSpace);
            }
        }

        return stateSpace;
    }
    
    /**
     * Search for the behaviour space, preferably from the state table
     * (since computing re-usable elements is expensive)
     */
    protected final Collection<CallableDeclaration> getBehaviourSpace(CompilationUnit cu, RuleStateTable ruleState) {
        // Handle reusable components
        final String key = "design.behaviour.space";
        @SuppressWarnings("unchecked")
		Collection<CallableDeclaration> behSpace = (Collection<CallableDeclaration>) ruleState.get(key);

        // As with the state space, a null result is not cached and will be recomputed.
        if (behSpace == null) {
            // Compute the behaviour space
            behSpace = ParserToolkit.getBehaviourSpace(cu);
            if (behSpace != null) {
                ruleState.put(key, behSpace);
            }
        }

        return behSpace;
    }
    
    /**
     * Cached under the FieldDeclaration node itself rather than a string key. String keys and node
     * keys share one table, so the string keys must not clash with node keys.
     */
    protected FieldDef getDomainFieldDef(FieldDeclaration field, RuleStateTable ruleState) {
        // Check in field table
        FieldDef fdef = (FieldDef) ruleState.get(field);
        if (fdef == null) {
            // construct it and add to table
            fdef = ParserToolkit.getDomainFieldDef(field);
            if (fdef != null) {
                ruleState.put(field, fdef);
            }
        }
        return fdef;
    }
    
    /**
     * Caches the domain constructors under their own key; the cast assumes nothing else stored a
     * different type under that key.
     */
    protected Collection<CallableDeclaration> getDomainConstructors(CompilationUnit cu, RuleStateTable ruleState) {
        // Handle reusable components
        final String key = "design.behaviour.constructors";
        @SuppressWarnings("unchecked")
		Collection<CallableDeclaration> constrs = (Collection<CallableDeclaration>) ruleState.get(key);

        if (constrs == null) {
            // Compute the constructor spaces
            constrs = ParserToolkit.getDomainConstructors(cu);
            if (constrs != null) {
                ruleState.put(key, constrs);
            }
        }

        return constrs;
    }
    
    /**
     * Same caching pattern for observer methods; a null result is recomputed each time.
     */
    protected Collection<MethodDeclaration> getObserverMethods(CompilationUnit cu, RuleStateTable ruleState) {
        // Handle reusable components
        final String key = "design.behaviour.observers";
        @SuppressWarnings("unchecked")
		Collection<MethodDeclaration> observers = (Collection<MethodDeclaration>) ruleState.get(key);

        if (observers == null) {
            // Compute the observers
            observers = ParserToolkit.getObserverMethods(cu);
            if (observers != null) {
                ruleState.put(key, observers);
            }
        }

        return observers;
    }
    
    /**
     * Same caching pattern for mutator methods; a null result is recomputed each time.
     */
    protected Collection<MethodDeclaration> getMutatorMethods(CompilationUnit cu, RuleStateTable ruleState) {
        // Handle reusable components
        final String key = "design.behaviour.mutators";
        @SuppressWarnings("unchecked")
		Collection<MethodDeclaration> mutators = (Collection<MethodDeclaration>) ruleState.get(key);

        if (mutators == null) {
            // Compute the mutators
            mutators = ParserToolkit.getMutatorMethods(cu);
            if (mutators != null) {
                ruleState.put(key, mutators);
            }
        }

        return mutators;
    }
    
    /**
     * Get a suitable method for the given field of a given OptType. The selection criterion is:
     *  - value of @AttrRef annotation must be the same as 'fieldName'
     * @return the method-def, or null if none found
     */
    protected MethodDeclaration getRefDomainMethodByOptType(CompilationUnit cu, RuleStateTable ruleState, String fieldName, OptType optType) {
        // lookup the method
        Collection<MethodDeclaration> methods = getMethodsByOptType(cu, ruleState, optType);
        if (methods == null) {
            return null;
        }
        
        // Returns the first match in collection order, so when several methods reference the same
        // field, only one of them is returned.
        Optional<MethodDeclaration> opt = methods.stream().filter(method -> {
            // Written as fieldName.equals, so a null @AttrRef value simply fails to match. A null
            // fieldName would throw here.
            return fieldName.equals(ParserToolkit.getAttrRefValue(method));
        }).findFirst();
        
        if (opt.isPresent()) {
            return opt.get();
        }
        return null;
    }
    
    /**
     * Get the domain methods of the specified OptType 
     * @return the list of matching method-defs, or null if not any
     */
    protected Collection<MethodDeclaration> getMethodsByOptType(CompilationUnit cu, RuleStateTable ruleState, OptType optType) {
        // Handle reusable components
        final String key = (new StringBuilder("design.behaviour.optType.")).append(optType).toString();
        // The key embeds optType.toString(), for example "design.behaviour.optType.Mutator",
        // giving one cache entry for each OptType.
        @SuppressWarnings("unchecked")
		Collection<MethodDeclaration> methods = (Collection<MethodDeclaration>) ruleState.get(key);

        if (methods == null) {
            // Compute the methods
            methods = ParserToolkit.getDomainMethodsByOptType(cu, optType);
            if (methods != null) {
                ruleState.put(key, methods);
            }
        }

        return methods;
    }
    
    /**
     * Search for the mutable fields, preferably from the state table
     * (since computing re-usable elements is expensive)
     */
    protected Collection<FieldDeclaration> getMutableFields(CompilationUnit cu, RuleStateTable ruleState) {
        // Handle reusable components
        final String key = "design.state.mutable";
        @SuppressWarnings("unchecked")
		Collection<FieldDeclaration> mutableFields = (Collection<FieldDeclaration>) ruleState.get(key);

        if (mutableFields == null) {
            // Compute the mutable space
            mutableFields = ParserToolkit.getMutableFields(cu);
            if (mutableFields != null) {
                ruleState.put(key, mutableFields);
            }
        }

        return mutableFields;
    }
    
    /**
     * Search for the required fields, preferably from the state table
     * (since computing re-usable elements is expensive)
     */
    protected Collection<FieldDeclaration> getRequiredFields(CompilationUnit cu, RuleStateTable ruleState) {
        // Handle reusable components
        final String key = "design.state.fields.required";
        @SuppressWarnings("unchecked")
		Collection<FieldDeclaration> fields = (Collection<FieldDeclaration>) ruleState.get(key);

        // Depends on getStateSpace, so computing the required fields may also fill the state-space
        // entry.
        if (fields == null) {
            // Compute the fields space
            Collection<FieldDeclaration> stateSpace = getStateSpace(cu, ruleState);
            // getRequiredFields receives a null stateSpace when the unit has none; its result
            // decides whether anything gets cached.
            fields = ParserToolkit.getRequiredFields(stateSpace);
            if (fields != null) {
                ruleState.put(key, fields);
            }
        }

        return fields;
    }
}
