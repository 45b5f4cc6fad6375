/*
 * Maps each command-line flag string to a program option. lookUp compares flags exactly and
 * case-sensitively, and returns null when no option uses the given flag.
 */
package vn.edu.dramenix.tools.pgmarker;

public enum ProgOption {

  UserProgram("-p"), UserProgramsInputFile("-P"), SolutionProg("-s"), ProgType("-T"), TestSuite("-t"), MarkingFunc("-m"),
  OutputPath("-o"), ClassMarkers("-k"), CodeAnalysers("-a"), RelSrcPath("-r");
  
  /**
   * Reported by numRequiredOptions(); the constants themselves carry no required flag.
   */
  private static final int NumRequiredOptions = 5;
  
  private String name;

  ProgOption(String n) {
    name = n;
  }

  public static ProgOption lookUp(String name) {
    for (ProgOption opt : values()) {
      if (opt.name.equals(name)) {
        return opt;
      }
    }
    return null;
  }
  
  public static int numRequiredOptions() {
    return NumRequiredOptions;
  }

}
