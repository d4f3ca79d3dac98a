package com.zennolix.libs.app.sync;

public class StateContext {

    /**
     * Shared instances with a null message, so hasMessage() on either of them throws instead of
     * returning false.
     */
    public static StateContext SUCCESS = new StateContext(true, true, null);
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
        // Failures are built with ready set to false, while SUCCESS and UNSUCCESSFUL are both
        // ready.
        return new StateContext(false, false, message);
    }

    public boolean isReady() {
        return this.ready;
    }

    public boolean hasMessage() {
        // Needs a non-null message; a null message throws here.
        return !this.message.equals("");
    }

    public boolean isSuccess() {
        return this.success;
    }

    public String getMessage() {
        return this.message;
    }
}
