package com.motorola.blur.home;

/**
 * Takes exclusive control through a MonopolyArbitrator, which keeps at most one active.
 * deactivate(null) may arrive while already inactive, since every grant sends it to all others.
 */
public abstract class Monopolizer {

    private MonopolyArbitrator mArbitrator;

    void setArbitrator(MonopolyArbitrator arbitrator) {
        mArbitrator = arbitrator;
    }
    MonopolyArbitrator getArbitrator() {
        return mArbitrator;
    }

    /**
     * Helper method to allow this monopolizer to notify the arbitrator that it has
     * deactivated itself, as in deactivate was called by itself vs being requested to the passing
     * arbitrator
     */
    void deactivated() {
        // Call only after registerMonopolizer, because mArbitrator is null until then. The
        // arbitrator clears its slot only if this is the active one.
        mArbitrator.deactivated(this);
    }

    /**
     * Return the activations state
     */
    abstract boolean isActive();


    /**
     * Activate, usually only called by the arbitrator
     */
    abstract void activate(Object options);

    /**
     * Deactivates.  It could be deactivated by the arbitrator if being forced to deactivate and
     * another monopolizer wants to be activated, or it could be deactivated itself, if a user
     * pressed home while the monopolizer was active, which triggers a deactivate, or perhaps due
     * to a timeout in a transitory monopolizer.  Providing an option mechanism allows for state
     * information (for example why it deactivated) to control the deactivation flow as appropriate
     */
    abstract void deactivate(Object options);

    /**
     * For debug reasons and to identify monopolizers in the registry use this as the name of the
     * monopolizer
     */
    abstract String getName();
}
