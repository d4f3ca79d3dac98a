/*
 * Holds the outcome of a sync step: whether it succeeded, whether it is ready, and an optional
 * message. Two shared instances cover plain success and failure, and failure(message) builds a
 * not-ready failure carrying text.
 */
package com.zennolix.libs.app.sync;

public class StateContext {

    /**
     * Shared instances with a null message, for which hasMessage() returns false.
     */
    public static StateContext SUCCESS = new StateContext(true, true, null);
    /**
     * Failed but ready, unlike failure(), which also marks the result not ready.
     */
    public static StateContext UNSUCCESSFUL = new StateContext(false, true, null);

    // fields --------------------------------------------------

    private boolean ready;
    private boolean success;
    private String message;

    // constructors --------------------------------------------

    private StateContext(final boolean success, final boolean ready, String message) {
        this.success = success;
        this.ready = ready;
        this.message = message;
    }

    // public methods ------------------------------------------

    public static StateContext failure(String message) {
        // The constructor order is success, ready, message, so this gives success false and ready
        // false.
        return new StateContext(false, false, message);
    }

    public boolean isReady() {
        return this.ready;
    }

    public boolean hasMessage() {
        // A null message counts as none.
        return this.message != null && !this.message.equals("");
    }

    public boolean isSuccess() {
        return this.success;
    }

    public String getMessage() {
        return this.message;
    }
}
