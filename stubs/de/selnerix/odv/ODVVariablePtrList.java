package de.selnerix.odv;

import java.util.List;

/** Stand-in for the ODV library's ODVVariablePtrList (not served): a list of variables. */
public class ODVVariablePtrList {

    private final List<ODVVariable> variables;

    ODVVariablePtrList(List<ODVVariable> variables) {
        this.variables = variables;
    }

    public int count() {
        return variables.size();
    }

    public ODVVariable at(int i) {
        return variables.get(i);
    }
}
