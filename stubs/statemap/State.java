// Stand-in of the SMC (State Machine Compiler) runtime class statemap.State: only the members this app calls.
package statemap;

import java.io.Serializable;

public abstract class State implements Serializable {

    protected String _name;
    protected int _id;

    protected State(String name, int id) {
        _name = name;
        _id = id;
    }

    public String getName() {
        return _name;
    }
}
