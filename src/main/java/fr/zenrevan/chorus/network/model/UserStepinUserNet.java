/*
 * Email and step count inside step data, returned as received.
 */
package fr.zenrevan.chorus.network.model;

public class UserStepinUserNet {
    private String email;
    private int steps;

    public String getEmail() {
        return email;
    }

    public int getSteps() {
        return steps;
    }
}
