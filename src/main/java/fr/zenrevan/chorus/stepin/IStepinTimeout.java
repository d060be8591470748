/*
 * Callback fired when a StepIn request gets no answer in time.
 */
package fr.zenrevan.chorus.stepin;

public interface IStepinTimeout {

    public void onTimeout();

}
