/*
 * Holds the marker's text report as a tree of named sections. Six top-level sections are created
 * lazily on first access; each holds ordered label/value pairs, ordered subsections and an
 * optional total. Subsection lookup creates the subsection on a miss, so callers can walk the same
 * path again to add to one node. toString renders the tree recursively, indenting two spaces per
 * level.
 */
package vn.edu.dramenix.tools.pgmarker.report;

import java.util.LinkedHashMap;
import java.util.Map;

public class MarkReport {
	private static final String NL = "\n";

	/**
	 * Inner class tied to its MarkReport; both maps stay null until the first write.
	 */
	public class Section {
		private String name;
		private LinkedHashMap<String, Object> valMap;
		private LinkedHashMap<String, Section> subSects;
		private Double total;

		public Section(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void total(double val) {
			this.total = val;
		}

		/**
		 * Putting an existing label replaces its value but keeps its original position, since
		 * LinkedHashMap ordering follows first insertion.
		 */
		public Section add(String label, Object val) {
			if (valMap == null) {
				valMap = new LinkedHashMap<>();
			}
			valMap.put(label, val);
			return this;
		}
		
		/**
		 * An existing non-String value is joined through toString, so a stored Double 0.5 followed
		 * by "x" becomes "0.5, x" and loses its two-decimal formatting.
		 */
		public Section append(String label, String val) {
			// add by means to append to the existing value (by a separator ", ")
			if (valMap == null) {
				valMap = new LinkedHashMap<>();
			}
			
			Object v = valMap.get(label);
			if (v == null) {
				valMap.put(label, val);
			} else {
				String vstr = v.toString();
				vstr += ", " + val;
				valMap.put(label, vstr);
			}
			
			return this;
		}

		/**
		 * Returns the existing child with that name, otherwise creates one through newSubSection
		 * so a subclass decides the child's type.
		 */
		public Section subSection(String name) {
			if (subSects == null) {
				// maintain sub-sections in insertion order 
				subSects = new LinkedHashMap<>();
			}

			Section sectCls = subSects.get(name);
			if (sectCls == null) {
				sectCls = newSubSection(name);
				subSects.put(name, sectCls);
			}

			return sectCls;
		}

		protected Section newSubSection(String name) {
			return new Section(name);
		}

		@Override
		public String toString() {
			return toString(0);
		}

		/**
		 * Layout: a "+--name:" line, then the values with Doubles shown to two decimals, then the
		 * children one level deeper, then a blank line and the total if set, then "---"; at level
		 * 2 every line is indented four spaces.
		 */
		public String toString(int sectionLevel) {
			StringBuffer sb = new StringBuffer();

			String indent = sectionLevel <= 0 ? "" : str(sectionLevel, "  ");
			sb.append(indent).append("+--").append(name).append(":").append(NL);

			if (valMap != null) {
				for (Map.Entry<String, Object> e : valMap.entrySet()) {
					Object val = e.getValue();
					if (val instanceof Double) {
						val = format( (Double)val );
					}
					sb.append(indent).append(e.getKey()).append(": ").append(val)
						.append(NL);
				}
			}

			if (subSects != null) {
				for (Map.Entry<String, Section> e : subSects.entrySet()) {
					Section subSect = e.getValue();
					sb.append(subSect.toString(sectionLevel + 1));
				}
			}

			// total
			if (total != null) {
				sb.append(NL).append(indent).append(name).append(" Total: ")
					.append(format(total)).append(NL);
			}

			// end of this section
			sb.append(indent).append("---").append(NL);

			return sb.toString();
		}

		/**
		 * Empties the section in place; the Section object and its name remain, so references held
		 * elsewhere stay usable.
		 */
		public void clear() {
			if (valMap != null) {
				valMap.clear();
			}
			if (subSects != null && !subSects.isEmpty()) {
				subSects.clear();
			}
			if (total != null) {
				total = null;
			}
		}
		
		public Double getTotal() {
			return total;
		}

		/**
		 * A total of 0.0 still counts as content, so a section with only a zero total is not
		 * empty.
		 */
		public boolean isEmpty() {
			if (valMap != null && !valMap.isEmpty()
				|| subSects != null && !subSects.isEmpty()
				|| total != null) {
				return false;
			}
			return true;
		}
	} // end of Section


	public class DesignSection extends Section {
		public DesignSection(String name) {
			super(name);
		}
		
		public Section header() {
			return subSection("Class header");
		}
		
		public Section rep() {
			return subSection("Representation");
		}
		
		public Section structure() {
			return subSection("Structure");
		}
		
		public Section operations() {
			return subSection("Operations");
		}
		
		/**
		 * The cast holds because each child is created by the overridden newSubSection, which
		 * always builds a DesignSection, so header() and the other helpers work at any depth.
		 */
		@Override
		public DesignSection subSection(String name) {
			return (DesignSection)super.subSection(name);
		}
		
		@Override
		protected DesignSection newSubSection(String name) {
			return new DesignSection(name);
		}
	} // end of DesignSection class

	
	private Section sectionInput, sectionSummary;
	private DesignSection sectionDesign;
	private Section sectionTest;
	private Section sectionErrors;
	private Section sectionPlag;

	public Section sectionInput() {
		if (sectionInput == null) {
			sectionInput = new Section("Input");
		}
		return sectionInput;
	}
	
	public Section sectionSummary() {
		if (sectionSummary == null) {
			sectionSummary = new Section("Summary");
		}
		return sectionSummary;
	}
	
	public DesignSection sectionDesign() {
		if (sectionDesign == null) {
			sectionDesign = new DesignSection("Design");
		}
		return sectionDesign;
	}
	
	public Section sectionTesting() {
		if (sectionTest == null) {
			sectionTest = new Section("Code Testing");
		}
		return sectionTest;
	}
	
	public Section sectionPlagiarism() {
		if (sectionPlag == null) {
			sectionPlag = new Section("Plagiarism");
		}
		return sectionPlag;
	}
	
	public Section sectionErrorDetails() {
		if (sectionErrors == null) {
			sectionErrors = new Section("Error Details");
		}
		return sectionErrors;
	}
	
	/**
	 * Input, Design, Code Testing and Summary are always printed, even when empty, because calling
	 * their accessors creates them; Plagiarism and Error Details appear only with content.
	 */
	@Override
	public String toString() {
		String title = "Program Marker Report";
		String Hr = hrule(title.length());

		StringBuffer sb = new StringBuffer();
		sb
		.append(Hr).append(NL)
		.append(title).append(NL)
		.append(Hr).append(NL)
		.append(NL)
		;
		
		sb.append(sectionInput()).append(NL)
			.append(sectionDesign()).append(NL)
			.append(sectionTesting()).append(NL)
			.append(sectionSummary())
			.append(NL)
			;
		Section plag = sectionPlagiarism();
		if (!plag.isEmpty()) {
			sb.append(plag).append(NL);
		}
		Section errorDetails = sectionErrorDetails();
		if (!errorDetails.isEmpty()) {
			sb.append(errorDetails).append(NL);
		}
		
		return sb.toString();
	}
	
	
	private String hrule(int length) {
		return str(length, "-");
	}

	
	public String str(int count, String repeat) {
		if (count <= 0) return "";
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<count; i++) {
			sb.append(repeat);
		}
		return sb.toString();
	}
	
	/**
	 * String.format uses the default locale, so 0.5 renders as "0.50", with the separator
	 * following that locale.
	 */
	public static String format(Double real) {
		return String.format("%.2f", real);
	}

	/**
	 * Clears existing sections in place rather than discarding them.
	 */
	public void clear() {
		// sections are created lazily, so some may not exist yet
		if (sectionInput != null) sectionInput.clear();
		if (sectionDesign != null) sectionDesign.clear();
		if (sectionTest != null) sectionTest.clear();
		if (sectionSummary != null) sectionSummary.clear();
		if (sectionErrors != null) sectionErrors.clear();
		if (sectionPlag != null) sectionPlag.clear();
	}
}
