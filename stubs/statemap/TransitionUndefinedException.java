// Stand-in of the SMC (State Machine Compiler) runtime class statemap.TransitionUndefinedException: only the members this app calls.
package statemap;

public class TransitionUndefinedException extends RuntimeException {

    public TransitionUndefinedException(String reason) {
        super(reason);
    }
}
