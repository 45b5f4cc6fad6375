/*
 * Checks the design of a program held in one directory. The directory name must first parse to a
 * program id. Each parsed source unit is then evaluated against the essential design rules.
 * Results are returned in a map keyed by class fully qualified name, in the iteration order of the
 * source collection. A bad name or missing sources is recorded in a new report's input section,
 * and null is returned.
 */
package vn.edu.dramenix.tools.pgchecker;

import com.github.javaparser.ast.CompilationUnit;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import vn.edu.dramenix.tools.feedback.FeedbackResult;
import vn.edu.dramenix.tools.pgmarker.PgMarkerExt;
import vn.edu.dramenix.tools.pgmarker.exceptions.PgMarkerException;
import vn.edu.dramenix.tools.pgmarker.report.MarkReport;
import vn.edu.dramenix.tools.rules.RulesRepository;
import vn.edu.dramenix.tools.utils.ParserToolkit;

public class ProgValidator extends PgMarkerExt {
	public ProgValidator(String... vmArgs) {
		super(vmArgs);
	}
	
	public Map<String, FeedbackResult> run(String progPath) throws PgMarkerException {
		MarkReport report = createReport();
		
		// check program name before reading the source files
		File pDir = new File(progPath);
		String pDirName = pDir.getName();
		
		String pgId = null;
		try {
			// A parse failure is caught so that pgId stays null, and the else branch below then
			// adds a second error entry.
			pgId = parsePgDirName(pDirName);
		} catch (PgMarkerException e) {
			e.printStackTrace();
			report.sectionInput().add("❌ Error", "Invalid program name: " + pDirName);
		}
		
		if (pgId != null) {
			// A null collection, not an empty one, is what triggers the no-sources error. An empty
			// collection gives an empty map.
			Collection<CompilationUnit> src = getProgramSourceMap(pDir, false);
			if (src != null) {
				Map<String, FeedbackResult> feedbacks = new LinkedHashMap<>();
				src.forEach(cu -> {
					FeedbackResult result = validateDesign(cu);
					// Units whose evaluation returns null are left out of the map.
					if (result != null) {
						String fqn = ParserToolkit.getFqnOfClass(cu);
						// Two units with the same fully qualified name share one key, and the
						// later result replaces the earlier one.
						feedbacks.put(fqn, result);
					}
				});
				return feedbacks;
			} else {
				report.sectionInput().add("❌ Error", "No source code files found in: " + pDirName);
				return null;
			}
		} else {
			report.sectionInput().add("❌ Error", "Invalid program id: " + pDirName);
			return null;
		}
	}
	
	private FeedbackResult validateDesign(CompilationUnit cu) {
		return RulesRepository.evaluate(cu, RulesRepository.DesignEssentialRules);
	}
}
