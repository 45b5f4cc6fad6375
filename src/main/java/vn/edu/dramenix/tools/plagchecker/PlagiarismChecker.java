/*
 * Command-line entry point: main creates a checker and passes the raw arguments to run.
 */
package vn.edu.dramenix.tools.plagchecker;

import vn.edu.dramenix.tools.pgmarker.exceptions.PgMarkerException;

public class PlagiarismChecker {
    
    public static void main(String[] args) {  
        PlagiarismChecker prog = new PlagiarismChecker();
        try {
            prog.run(args);
        }
        catch (PgMarkerException e) {
            // A PgMarkerException from run is printed and the process exits with status 1, so
            // callers see a nonzero exit code.
            e.printStackTrace();
            System.exit(1);
        }
    }
    

    protected void run(String[] args) throws PgMarkerException {
        
    }
    
}
