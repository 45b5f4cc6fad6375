/*
 * PgMarker variant that compiles and loads a program's classes through JavaC. It passes along the
 * VM arguments given to the constructor, or uses the overload without them when those are null.
 */
package vn.edu.dramenix.tools.pgmarker;

import java.io.File;
import java.util.Map;

import vn.edu.dramenix.tools.utils.javac.JavaC;

public class PgMarkerExt extends PgMarker {
	private String[] vmArgs;

	public PgMarkerExt(String... vmArgs) {
		super();
		this.vmArgs = vmArgs;
	}
	
	@Override
	protected Map<String, Class> compileAndLoadClasses(String relSrcPath, File pDir, Map<String, File> srcFileMap, File outputDir) {
		// An empty varargs call yields an empty array, not null, so the first branch runs unless
		// null is passed explicitly.
		if (vmArgs != null) return JavaC.compileAndLoad(relSrcPath, pDir, srcFileMap, outputDir, null, vmArgs);
		else return JavaC.compileAndLoad(relSrcPath, pDir, srcFileMap, outputDir, null);
	}
}
