/*
 * Lists the kinds of program; lookUp matches a constant's name ignoring case and otherwise returns
 * null.
 */
package vn.edu.dramenix.tools.pgmarker;

public enum ProgType {

  PROC, OOPR;

  public static ProgType lookUp(String val) {
    for (ProgType t : values()) {
      if (t.name().equalsIgnoreCase(val)) {
        return t;
      }
    }
    return null;
  }

}
