/*
 * Drives one synchronization run as a state machine on the statemap FSMContext. Each public event
 * method records its name in _transition, passes control to the matching handler of the current
 * State, and then clears the name. A transition runs the old state's onExit, installs the new
 * shared state instance and runs its onEnter; in every state but STOPPED, onEnter calls one
 * SynchronizerAction step, and the machine moves on only when the next event method is called. A
 * run begins in STOPPED on start(). It finds or creates the app folder and the meta entry,
 * resolves the lock, reads meta, applies remote changesets, makes and uploads local ones, unlocks,
 * finishes, and returns to STOPPED. Events a state does not handle are ignored, and notifyError
 * stops the run from any state except STOPPED.
 */
package com.zennolix.libs.app.sync;

import java.io.Serializable;

public class SyncContext extends statemap.FSMContext implements Serializable {
    
    /**
     * Holds one shared instance of each of the seventeen states, with ordinals 0 to 16. Every
     * context points at these same objects, and the state classes declare no fields of their own,
     * so all mutable run data lives in the context or in the synchronizer.
     */
    abstract static class States {

        /**
         * STOPPED is the starting state for the one-argument constructor. Every run ends here,
         * whether through an error, another's lock or a finished sync.
         */
        public static final StoppedState STOPPED = new StoppedState("SynchronizerStateMap.STOPPED", 0);
        public static final FindingAppFolderByIdState FINDING_APP_FOLDER_BY_ID = new FindingAppFolderByIdState("SynchronizerStateMap.FINDING_APP_FOLDER_BY_ID", 1);
        public static final FindingAppFolderByTitleState FINDING_APP_FOLDER_BY_TITLE = new FindingAppFolderByTitleState("SynchronizerStateMap.FINDING_APP_FOLDER_BY_TITLE", 2);
        public static final CreatingAppFolderState CREATING_APP_FOLDER = new CreatingAppFolderState("SynchronizerStateMap.CREATING_APP_FOLDER", 3);
        public static final FindingMetaByIdState FINDING_META_BY_ID = new FindingMetaByIdState("SynchronizerStateMap.FINDING_META_BY_ID", 4);
        public static final FindingMetaByTitleState FINDING_META_BY_TITLE = new FindingMetaByTitleState("SynchronizerStateMap.FINDING_META_BY_TITLE", 5);
        public static final CreatingMetaState CREATING_META = new CreatingMetaState("SynchronizerStateMap.CREATING_META", 6);
        public static final ReadingMetaPropState READING_META_PROP = new ReadingMetaPropState("SynchronizerStateMap.READING_META_PROP", 7);
        public static final UpdatingMetaLockedState UPDATING_META_LOCKED = new UpdatingMetaLockedState("SynchronizerStateMap.UPDATING_META_LOCKED", 8);
        public static final ReadingMetaState READING_META = new ReadingMetaState("SynchronizerStateMap.READING_META", 9);
        public static final CheckingRemoteChangesetState CHECKING_REMOTE_CHANGESET = new CheckingRemoteChangesetState("SynchronizerStateMap.CHECKING_REMOTE_CHANGESET", 10);
        public static final UpdatingByRemoteChangesetState UPDATING_BY_REMOTE_CHANGESET = new UpdatingByRemoteChangesetState("SynchronizerStateMap.UPDATING_BY_REMOTE_CHANGESET", 11);
        public static final MakingLocalChangesetState MAKING_LOCAL_CHANGESET = new MakingLocalChangesetState("SynchronizerStateMap.MAKING_LOCAL_CHANGESET", 12);
        public static final UploadingLocalChangesetState UPLOADING_LOCAL_CHANGESET = new UploadingLocalChangesetState("SynchronizerStateMap.UPLOADING_LOCAL_CHANGESET", 13);
        public static final UpdatingMetaState UPDATING_META = new UpdatingMetaState("SynchronizerStateMap.UPDATING_META", 14);
        public static final UpdatingMetaUnlockedState UPDATING_META_UNLOCKED = new UpdatingMetaUnlockedState("SynchronizerStateMap.UPDATING_META_UNLOCKED", 15);
        public static final FinishingSyncState FINISHING_SYNC = new FinishingSyncState("SynchronizerStateMap.FINISHIG_SYNC", 16);
    }

    /**
     * Declares one handler per event plus onEnter and onExit. A subclass overrides only the events
     * it reacts to, and any event it leaves alone falls through to rejectTransition.
     */
    public static abstract class State extends statemap.State {
        
        
        protected State(String name, int ordinal)
        {
            super(name, ordinal);
        }

        /**
         * Reached only by states that do not override both this method and the event handler. The
         * message combines the current state's name with the context's current transition.
         */
        protected void rejectTransition(SyncContext context) {
            throw new statemap.TransitionUndefinedException("State: " + context.getState().getName() 
                    + ", Transition: " + context.getTransition());
        }
        protected void onStart(SyncContext context) {rejectTransition(context);}
        /**
         * These two default to doing nothing rather than to rejectTransition because every
         * transition calls both, including for states with no entry or exit action. None of the
         * states here override onExit, so the onExit calls in the transitions do nothing, but they
         * keep the exit-then-enter order.
         */
        protected void onEnter(SyncContext context) {}
        protected void onExit(SyncContext context) {}
        protected void onFound(SyncContext context) {rejectTransition(context);}
        protected void onFoundMyLock(SyncContext context) {rejectTransition(context);}
        protected void onFoundOthersLock(SyncContext context) {rejectTransition(context);}
        protected void onNotFound(SyncContext context) {rejectTransition(context);}
        protected void onNotFoundAnyLock(SyncContext context) {rejectTransition(context);}
        protected void onNotifyCreated(SyncContext context) {rejectTransition(context);}
        protected void onNotifyError(SyncContext context) {rejectTransition(context);}
        protected void onNotifyInvalidPassword(SyncContext context) {rejectTransition(context);}
        protected void onNotifyLocked(SyncContext context) {rejectTransition(context);}
        protected void onNotifyMaked(SyncContext context) {rejectTransition(context);}
        protected void onNotifyReadingDone(SyncContext context) {rejectTransition(context);}
        protected void onNotifyRepositoryChanged(SyncContext context) {rejectTransition(context);}
        protected void onNotifySynced(SyncContext context) {rejectTransition(context);}
        protected void onNotifyUnlocked(SyncContext context) {rejectTransition(context);}
        protected void onNotifyUpdated(SyncContext context) {rejectTransition(context);}
        protected void onNotifyUploaded(SyncContext context) {rejectTransition(context);}
        protected void onStartUpdating(SyncContext context) {rejectTransition(context);}
        protected void onSkipUpdating(SyncContext context) {rejectTransition(context);}
        protected void onUpdateNext(SyncContext context) {rejectTransition(context);}
        protected void onSkipUploading(SyncContext context) {rejectTransition(context);}
    }

    /**
     * Base of all seventeen states. It changes two defaults: notifyError becomes a move to
     * STOPPED, and any other unhandled event becomes a silent no-op instead of a
     * TransitionUndefinedException.
     */
    protected static class ActiveState extends State {

        protected ActiveState(String name, int ordinal) {
            super(name, ordinal);
        }
        /**
         * Every state below extends this class, so a notifyError from any point in the run goes to
         * STOPPED, runs its onEnter and reports the failure. This is the only error route in the machine.
         */
        @Override
        protected void onNotifyError(SyncContext context) {
                
            // The exit, set and enter steps finish before onSyncError runs. So when the
            // synchronizer learns of the error, the context already reports STOPPED, and a start()
            // called from inside onSyncError would be accepted.
            context.getState().onExit(context);
            context.setState(SyncContext.States.STOPPED);
            context.getState().onEnter(context);
            context.getSynchronizer().onSyncError();
        }

        /**
         * Every state defined here extends this class, so the throwing version in State is not
         * reached for them. For example, calling found() while in CHECKING_REMOTE_CHANGESET leaves
         * the state unchanged and calls no synchronizer action.
         */
        @Override
        protected void rejectTransition(SyncContext context) {
            // Transitions this state does not handle are ignored.
        }

       
    }    

    /**
     * Receives every action the states trigger and the callbacks for errors, an invalid password,
     * a repository change and another's lock. It is transient, so Java serialization does not
     * write it, and a deserialized context reads it back as null.
     */
    private transient SynchronizerAction synchronizer;

    static {
        // Loads every state together with the context.
        State[] states = {States.STOPPED, States.FINDING_APP_FOLDER_BY_ID, States.FINDING_APP_FOLDER_BY_TITLE,
                States.CREATING_APP_FOLDER, States.FINDING_META_BY_ID, States.FINDING_META_BY_TITLE,
                States.CREATING_META, States.READING_META_PROP, States.UPDATING_META_LOCKED, States.READING_META,
                States.CHECKING_REMOTE_CHANGESET, States.UPDATING_BY_REMOTE_CHANGESET, States.MAKING_LOCAL_CHANGESET,
                States.UPLOADING_LOCAL_CHANGESET, States.UPDATING_META, States.UPDATING_META_UNLOCKED,
                States.FINISHING_SYNC};
    }
    
    /**
     * Starts in STOPPED, so start() is the first event that does anything.
     */
    public SyncContext(SynchronizerAction synchronizer) {
        this(synchronizer, States.STOPPED);
    }

    /**
     * Nothing in this body calls onEnter; enter() runs it for the held state. For example, new
     * SyncContext(s, States.READING_META) followed by enter() calls readMeta().
     */
    public SyncContext(SynchronizerAction synchronizer, State initial) {
        super(initial);
        this.synchronizer = synchronizer;
    }

    public void startUpdating() {
        // _transition is set to this method's name while the handler runs and reset to the empty string
        // afterwards. The same applies to every event method below.
        _transition = "startUpdating";
        // If the handler throws, the reset below is skipped and _transition keeps the event name.
        // If an action started from onEnter calls another event method on this context before
        // returning, that nested call resets _transition to the empty string while this handler is
        // still running.
        getState().onStartUpdating(this);
        _transition = "";
    }

    /**
     * Only UPDATING_BY_REMOTE_CHANGESET reacts to this event. It re-enters itself, so
     * updateByRemoteChangeset runs again.
     */
    public void updateNext() {
        _transition = "updateNext";
        getState().onUpdateNext(this);
        _transition = "";
    }

    /**
     * This runs onEnter for the state already held, without a transition. _transition is not set here,
     * unlike the event methods.
     */
    public void enter() {
        // In STOPPED this does nothing, since StoppedState keeps the empty onEnter.
        getState().onEnter(this);
    }

    /**
     * Handled by the four finding states. Both folder lookups move on to FINDING_META_BY_ID, and
     * both meta lookups move on to READING_META_PROP.
     */
    public void found() {
        _transition = "found";
        getState().onFound(this);
        _transition = "";
    }

    /**
     * Only READING_META_PROP reacts; it moves on to READING_META.
     */
    public void foundMyLock() {
        _transition = "foundMyLock";
        getState().onFoundMyLock(this);
        _transition = "";
    }

    /**
     * Only READING_META_PROP reacts; it calls onFoundOtherLock and stops the run.
     */
    public void foundOthersLock() {
        _transition = "foundOthersLock";
        getState().onFoundOthersLock(this);
        _transition = "";
    }

    /**
     * Every state reaches the synchronizer through this getter. It does not read _state, so it
     * still works while the state is cleared.
     */
    protected SynchronizerAction getSynchronizer() {
        return synchronizer;
    }

    /**
     * Throws StateUndefinedException when _state is null. Otherwise _state is returned cast to State, so it must hold one of
     * the State instances.
     */
    public State getState() {
        // _state is null between clearState() and the following setState() in the handlers that
        // run a synchronizer callback. An event fired from inside such a callback fails here.
        if (_state == null) {
            throw new statemap.StateUndefinedException();
        }

        return (State) _state;
    }

    /**
     * Handled by the four finding states as a fallback chain: a lookup by id falls back to a
     * lookup by title, and a lookup by title falls back to creating the item.
     */
    public void notFound() {
        _transition = "notFound";
        getState().onNotFound(this);
        _transition = "";
    }

    /**
     * Only READING_META_PROP reacts; it moves to UPDATING_META_LOCKED to take the lock.
     */
    public void notFoundAnyLock() {
        _transition = "notFoundAnyLock";
        getState().onNotFoundAnyLock(this);
        _transition = "";
    }

    /**
     * CREATING_APP_FOLDER continues to FINDING_META_BY_ID, and CREATING_META continues to
     * READING_META_PROP.
     */
    public void notifyCreated() {
        _transition = "notifyCreated";
        getState().onNotifyCreated(this);
        _transition = "";
    }

    /**
     * In STOPPED this does nothing. In all sixteen other states it ends the run in STOPPED and
     * calls onSyncError.
     */
    public void notifyError() {
        _transition = "notifyError";
        getState().onNotifyError(this);
        _transition = "";
    }

    /**
     * Only READING_META reacts; it skips all changeset work and goes to UPDATING_META_UNLOCKED.
     */
    public void notifyInvalidPassword() {
        _transition = "notifyInvalidPassword";
        getState().onNotifyInvalidPassword(this);
        _transition = "";
    }

    /**
     * Only UPDATING_META_LOCKED reacts; it returns to READING_META_PROP.
     */
    public void notifyLocked() {
        _transition = "notifyLocked";
        getState().onNotifyLocked(this);
        _transition = "";
    }

    /**
     * Only MAKING_LOCAL_CHANGESET reacts; it moves on to uploading.
     */
    public void notifyMaked() {
        _transition = "notifyMaked";
        getState().onNotifyMaked(this);
        _transition = "";
    }

    /**
     * Only READING_META reacts; it moves on to CHECKING_REMOTE_CHANGESET.
     */
    public void notifyReadingDone() {
        _transition = "notifyReadingDone";
        getState().onNotifyReadingDone(this);
        _transition = "";
    }

    /**
     * Only READING_META reacts; it calls onRepositoryChanged and reads meta again.
     */
    public void notifyRepositoryChanged() {
        _transition = "notifyRepositoryChanged";
        getState().onNotifyRepositoryChanged(this);
        _transition = "";
    }

    /**
     * Only FINISHING_SYNC reacts; it returns the context to STOPPED.
     */
    public void notifySynced() {
        _transition = "notifySynced";
        getState().onNotifySynced(this);
        _transition = "";
    }

    /**
     * Only UPDATING_META_UNLOCKED reacts; it moves on to FINISHING_SYNC.
     */
    public void notifyUnlocked() {
        _transition = "notifyUnlocked";
        getState().onNotifyUnlocked(this);
        _transition = "";
    }

    /**
     * Two states react, with different targets. UPDATING_BY_REMOTE_CHANGESET goes back to
     * CHECKING_REMOTE_CHANGESET, and UPDATING_META goes back to MAKING_LOCAL_CHANGESET.
     */
    public void notifyUpdated() {
        _transition = "notifyUpdated";
        getState().onNotifyUpdated(this);
        _transition = "";
    }

    /**
     * Only UPLOADING_LOCAL_CHANGESET reacts; it moves on to UPDATING_META.
     */
    public void notifyUploaded() {
        _transition = "notifyUploaded";
        getState().onNotifyUploaded(this);
        _transition = "";
    }

    /**
     * Only CHECKING_REMOTE_CHANGESET reacts; it moves on to MAKING_LOCAL_CHANGESET.
     */
    public void skipUpdating() {
        _transition = "skipUpdating";
        getState().onSkipUpdating(this);
        _transition = "";
    }

    /**
     * Only MAKING_LOCAL_CHANGESET reacts; it goes straight to UPDATING_META_UNLOCKED.
     */
    public void skipUploading() {
        _transition = "skipUploading";
        getState().onSkipUploading(this);
        _transition = "";
    }

    /**
     * Only STOPPED handles start. In any other state it is ignored, so a second start() during a
     * run does not restart it.
     */
    public void start() {
        _transition = "start";
        getState().onStart(this);
        _transition = "";
    }

    /**
     * It has no entry action, so landing here after an error, another's lock or a finished sync
     * simply waits for the next start().
     */
    private static final class StoppedState extends ActiveState {

        private StoppedState(String name, int ordinal) {
            super(name, ordinal);
        }

        @Override
        protected void onStart(SyncContext context) {
            context.getState().onExit(context);
            context.setState(SyncContext.States.FINDING_APP_FOLDER_BY_ID);
            context.getState().onEnter(context);
        }

        /**
         * Overrides ActiveState's error route, so notifyError while stopped neither re-enters
         * STOPPED nor calls onSyncError.
         */
        @Override
        protected void onNotifyError(SyncContext context) {
        }        
    }

    /**
     * First step of a run. found skips ahead to the meta lookup, and notFound falls back to a
     * lookup by title.
     */
    private static final class FindingAppFolderByIdState extends ActiveState {

        private FindingAppFolderByIdState(String name, int ordinal) {
            super(name, ordinal);
        }

        @Override
        protected void onEnter(SyncContext context) {
            context.getSynchronizer().findAppFolderById();
        }

        @Override
        protected void onFound(SyncContext context) {
            context.getState().onExit(context);
            context.setState(SyncContext.States.FINDING_META_BY_ID);
            context.getState().onEnter(context);
        }

        @Override
        protected void onNotFound(SyncContext context) {
            context.getState().onExit(context);
            context.setState(SyncContext.States.FINDING_APP_FOLDER_BY_TITLE);
            context.getState().onEnter(context);
        }
    }

    /**
     * found joins the same path as a successful lookup by id, and notFound goes on to create the
     * folder.
     */
    private static final class FindingAppFolderByTitleState extends ActiveState {

        private FindingAppFolderByTitleState(String name, int ordinal) {
            super(name, ordinal);
        }

        @Override
        protected void onEnter(SyncContext context) {
            context.getSynchronizer().findAppFolderByTitle();
        }

        @Override
        protected void onFound(SyncContext context) {
            context.getState().onExit(context);
            context.setState(SyncContext.States.FINDING_META_BY_ID);
            context.getState().onEnter(context);
        }

        @Override
        protected void onNotFound(SyncContext context) {
            context.getState().onExit(context);
            context.setState(SyncContext.States.CREATING_APP_FOLDER);
            context.getState().onEnter(context);
        }
    }

    /**
     * The only transition into this state comes from a failed lookup by title. notifyCreated then
     * continues to the meta lookup just as if the folder had been found.
     */
    private static final class CreatingAppFolderState extends ActiveState {

        private CreatingAppFolderState(String name, int ordinal) {
            super(name, ordinal);
        }

        @Override
        protected void onEnter(SyncContext context) {
            context.getSynchronizer().createAppFolder();
        }

        @Override
        protected void onNotifyCreated(SyncContext context) {
            context.getState().onExit(context);
            context.setState(SyncContext.States.FINDING_META_BY_ID);
            context.getState().onEnter(context);
        }
    }

    /**
     * Repeats the folder pattern for meta: lookup by id, then by title, then creation. Each
     * successful outcome leads to READING_META_PROP.
     */
    private static final class FindingMetaByIdState extends ActiveState {

        private FindingMetaByIdState(String name, int ordinal) {
            super(name, ordinal);
        }

        @Override
        protected void onEnter(SyncContext context) {
            context.getSynchronizer().findMetaById();
        }

        @Override
        protected void onFound(SyncContext context) {
            context.getState().onExit(context);
            context.setState(SyncContext.States.READING_META_PROP);
            context.getState().onEnter(context);
        }

        @Override
        protected void onNotFound(SyncContext context) {
            context.getState().onExit(context);
            context.setState(SyncContext.States.FINDING_META_BY_TITLE);
            context.getState().onEnter(context);
        }
    }

    private static final class FindingMetaByTitleState extends ActiveState {

        private FindingMetaByTitleState(String name, int ordinal) {
            super(name, ordinal);
        }

        @Override
        protected void onEnter(SyncContext context) {
            context.getSynchronizer().findMetaByTitle();
        }

        @Override
        protected void onFound(SyncContext context) {
            context.getState().onExit(context);
            context.setState(SyncContext.States.READING_META_PROP);
            context.getState().onEnter(context);
        }

        @Override
        protected void onNotFound(SyncContext context) {
            context.getState().onExit(context);
            context.setState(SyncContext.States.CREATING_META);
            context.getState().onEnter(context);
        }
    }

    /**
     * The only transition into this state comes from a failed meta lookup by title. notifyCreated
     * goes on to the lock check.
     */
    private static final class CreatingMetaState extends ActiveState {

        private CreatingMetaState(String name, int ordinal) {
            super(name, ordinal);
        }

        @Override
        protected void onEnter(SyncContext context) {
            context.getSynchronizer().createMeta();
        }

        @Override
        protected void onNotifyCreated(SyncContext context) {
            context.getState().onExit(context);
            context.setState(SyncContext.States.READING_META_PROP);
            context.getState().onEnter(context);
        }
    }

    /**
     * Entered once foundMyLock is reported. Besides notifyReadingDone, it handles two events that
     * run a synchronizer callback between leaving and entering a state.
     */
    private static final class ReadingMetaState extends ActiveState {

        private ReadingMetaState(String name, int ordinal) {
            super(name, ordinal);
        }

        @Override
        protected void onEnter(SyncContext context) {
            context.getSynchronizer().readMeta();
        }

        @Override
        protected void onNotifyInvalidPassword(SyncContext context) {
            // The synchronizer is fetched before clearState(). The state is then null while
            // onInvalidPasswordSpecified runs, so an event called from inside that callback fails
            // in getState().
            SynchronizerAction facade = context.getSynchronizer();
                
            // Leave current state.
            context.getState().onExit(context);
            
            context.clearState();
            // Because setState sits in finally, the machine moves to UPDATING_META_UNLOCKED and
            // calls updateMetaUnlocked even if the callback throws; the exception then continues
            // out of notifyInvalidPassword.
            try {
                facade.onInvalidPasswordSpecified();
            } finally {
                // Enter the new state.
                context.setState(SyncContext.States.UPDATING_META_UNLOCKED);
                context.getState().onEnter(context);
            }
        }

        @Override
        protected void onNotifyReadingDone(SyncContext context) {
            context.getState().onExit(context);
            context.setState(SyncContext.States.CHECKING_REMOTE_CHANGESET);
            context.getState().onEnter(context);
        }

        @Override
        protected void onNotifyRepositoryChanged(SyncContext context) {
            // Same clear-then-callback pattern as the invalid password case. Here the target is
            // READING_META itself, so its onEnter calls readMeta() again after
            // onRepositoryChanged, even when the callback throws.
            SynchronizerAction synchronizer = context.getSynchronizer();
                
            // Leave current state.
            context.getState().onExit(context);
            
            context.clearState();
            try {
                synchronizer.onRepositoryChanged();
            } finally {
                // Re-enter current state.
                context.setState(SyncContext.States.READING_META);
                context.getState().onEnter(context);
            }
        }
    }

    /**
     * Decides on the lock after reading meta properties. For example, with no lock at first the
     * path is READING_META_PROP, then UPDATING_META_LOCKED, then READING_META_PROP again
     * (readMetaProp runs a second time), then READING_META if that second read reports
     * foundMyLock.
     */
    private static final class ReadingMetaPropState extends ActiveState {

        private ReadingMetaPropState(String name, int ordinal) {
            super(name, ordinal);
        }

        @Override
        protected void onEnter(SyncContext context) {
            context.getSynchronizer().readMetaProp();
        }

        @Override
        protected void onFoundMyLock(SyncContext context) {
            context.getState().onExit(context);
            context.setState(SyncContext.States.READING_META);
            context.getState().onEnter(context);
        }

        @Override
        protected void onFoundOthersLock(SyncContext context) {
            // onFoundOtherLock runs with the state cleared, and the context is then left in
            // STOPPED. Unlike notifyError, this path does not call onSyncError, and the finally
            // puts the context in STOPPED even if the callback throws.
            SynchronizerAction facade = context.getSynchronizer();
                
            // Leave current state.
            context.getState().onExit(context);
            
            context.clearState();
            try {
                facade.onFoundOtherLock();
            } finally {
                // Enter the new state.
                context.setState(SyncContext.States.STOPPED);
                context.getState().onEnter(context);
            }
        }

        @Override
        protected void onNotFoundAnyLock(SyncContext context) {
            context.getState().onExit(context);
            context.setState(SyncContext.States.UPDATING_META_LOCKED);
            context.getState().onEnter(context);
        }
    }

    /**
     * notifyLocked returns to READING_META_PROP rather than going straight to READING_META, so the
     * lock is read back before meta is read.
     */
    private static final class UpdatingMetaLockedState extends ActiveState {

        private UpdatingMetaLockedState(String name, int ordinal) {
            super(name, ordinal);
        }

        @Override
        protected void onEnter(SyncContext context) {
            context.getSynchronizer().updateMetaLocked();
        }

        @Override
        protected void onNotifyLocked(SyncContext context) {
            context.getState().onExit(context);
            context.setState(SyncContext.States.READING_META_PROP);
            context.getState().onEnter(context);
        }
    }

    /**
     * A decision point that is repeated after each applied remote changeset. startUpdating applies
     * one, and skipUpdating moves on to local changes.
     */
    private static final class CheckingRemoteChangesetState extends ActiveState {

        private CheckingRemoteChangesetState(String name, int ordinal) {
            super(name, ordinal);
        }

        @Override
        protected void onEnter(SyncContext context) {
            context.getSynchronizer().checkRemoteChangeset();
        }

        @Override
        protected void onSkipUpdating(SyncContext context) {
            context.getState().onExit(context);
            context.setState(SyncContext.States.MAKING_LOCAL_CHANGESET);
            context.getState().onEnter(context);
        }

        @Override
        protected void onStartUpdating(SyncContext context) {
            context.getState().onExit(context);
            context.setState(SyncContext.States.UPDATING_BY_REMOTE_CHANGESET);
            context.getState().onEnter(context);
        }
    }

    /**
     * updateNext is a self-transition that runs both onExit and onEnter, so each updateNext calls
     * updateByRemoteChangeset once more. For example, entering, then two updateNext calls, then
     * notifyUpdated calls updateByRemoteChangeset three times and checkRemoteChangeset once.
     */
    private static final class UpdatingByRemoteChangesetState extends ActiveState {

        private UpdatingByRemoteChangesetState(String name, int ordinal) {
            super(name, ordinal);
        }

        @Override
        protected void onEnter(SyncContext context) {
            context.getSynchronizer().updateByRemoteChangeset();
        }

        @Override
        protected void onNotifyUpdated(SyncContext context) {
            context.getState().onExit(context);
            context.setState(SyncContext.States.CHECKING_REMOTE_CHANGESET);
            context.getState().onEnter(context);
        }

        @Override
        protected void onUpdateNext(SyncContext context) {
            context.getState().onExit(context);
            context.setState(SyncContext.States.UPDATING_BY_REMOTE_CHANGESET);
            context.getState().onEnter(context);
        }
    }

    /**
     * Loops with uploading: notifyMaked leads to UPLOADING_LOCAL_CHANGESET, then UPDATING_META,
     * then back here. Each pass calls makeLocalChangeset, uploadLocalChangeset and updateMeta
     * once, until skipUploading sends the run to UPDATING_META_UNLOCKED.
     */
    private static final class MakingLocalChangesetState extends ActiveState {

        private MakingLocalChangesetState(String name, int ordinal) {
            super(name, ordinal);
        }

        @Override
        protected void onEnter(SyncContext context) {
            context.getSynchronizer().makeLocalChangeset();
        }

        @Override
        protected void onNotifyMaked(SyncContext context) {
            context.getState().onExit(context);
            context.setState(SyncContext.States.UPLOADING_LOCAL_CHANGESET);
            context.getState().onEnter(context);
        }

        @Override
        protected void onSkipUploading(SyncContext context) {
            context.getState().onExit(context);
            context.setState(SyncContext.States.UPDATING_META_UNLOCKED);
            context.getState().onEnter(context);
        }
    }

    private static final class UploadingLocalChangesetState extends ActiveState {

        private UploadingLocalChangesetState(String name, int ordinal) {
            super(name, ordinal);
        }

        @Override
        protected void onEnter(SyncContext context) {
            context.getSynchronizer().uploadLocalChangeset();
        }

        @Override
        protected void onNotifyUploaded(SyncContext context) {
            context.getState().onExit(context);
            context.setState(SyncContext.States.UPDATING_META);
            context.getState().onEnter(context);
        }
    }

    /**
     * Its notifyUpdated closes one pass of the local loop by returning to MAKING_LOCAL_CHANGESET.
     * The same event means something else in UPDATING_BY_REMOTE_CHANGESET, because the target
     * depends only on which state is current.
     */
    private static final class UpdatingMetaState extends ActiveState {

        private UpdatingMetaState(String name, int ordinal) {
            super(name, ordinal);
        }

        @Override
        protected void onEnter(SyncContext context) {
            context.getSynchronizer().updateMeta();
        }

        @Override
        protected void onNotifyUpdated(SyncContext context) {
            context.getState().onExit(context);
            context.setState(SyncContext.States.MAKING_LOCAL_CHANGESET);
            context.getState().onEnter(context);
        }
    }

    /**
     * Reached from skipUploading or from an invalid password. Both paths go on to FINISHING_SYNC
     * on notifyUnlocked.
     */
    private static final class UpdatingMetaUnlockedState extends ActiveState {

        private UpdatingMetaUnlockedState(String name, int ordinal) {
            super(name, ordinal);
        }

        @Override
        protected void onEnter(SyncContext context) {
            context.getSynchronizer().updateMetaUnlocked();
        }

        @Override
        protected void onNotifyUnlocked(SyncContext context) {
            context.getState().onExit(context);
            context.setState(SyncContext.States.FINISHING_SYNC);
            context.getState().onEnter(context);
        }
    }

    /**
     * notifySynced returns the context to STOPPED with no further callback, so a new start() is
     * accepted afterwards.
     */
    private static final class FinishingSyncState extends ActiveState {

        private FinishingSyncState(String name, int ordinal) {
            super(name, ordinal);
        }

        @Override
        protected void onEnter(SyncContext context) {
            context.getSynchronizer().finishSync();
        }

        @Override
        protected void onNotifySynced(SyncContext context) {
            context.getState().onExit(context);
            context.setState(SyncContext.States.STOPPED);
            context.getState().onEnter(context);
        }
    }
}
