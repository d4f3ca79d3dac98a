// Stand-in of the SMC (State Machine Compiler) runtime class statemap.FSMContext: only the members this app calls.
package statemap;

import java.io.Serializable;

public abstract class FSMContext implements Serializable {

    protected transient State _state;
    protected String _transition;
    private boolean _debugFlag;

    protected FSMContext(State initState) {
        _state = initState;
        _transition = "";
    }

    public void setDebugFlag(boolean flag) {
        _debugFlag = flag;
    }

    public String getTransition() {
        return _transition;
    }

    public void setState(State state) {
        _state = state;
        if (_debugFlag) {
            System.err.println("NEW STATE    : " + _state.getName());
        }
    }

    public void clearState() {
        _state = null;
    }
}
