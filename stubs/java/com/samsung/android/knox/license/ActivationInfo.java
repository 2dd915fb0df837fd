// Stand-in for the Samsung Knox SDK class of this name (project stubs/); not Samsung's code.
package com.samsung.android.knox.license;

/**
 * State of an activated licence. The stand-in licence manager never activates a licence, so no
 * instance is ever handed out.
 */
public class ActivationInfo {
    public enum State {
        ACTIVE
    }

    private State state;

    public State getState() {
        return state;
    }
}
