// Stand-in of the SMC (State Machine Compiler) runtime class statemap.StateUndefinedException: only the members this app calls.
package statemap;

public class StateUndefinedException extends RuntimeException {

    public StateUndefinedException() {
        super();
    }
}
