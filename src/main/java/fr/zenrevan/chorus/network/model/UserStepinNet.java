/*
 * Response wrapper for step data; a data value sent as an array is marked for removal.
 */
package fr.zenrevan.chorus.network.model;

public class UserStepinNet extends BaseResponseModel implements WrongElement {
    private UserStepinDataNet data;

    public UserStepinDataNet getData() {
        return data;
    }

    @Override
    public String[] getElementName() {
        return new String[] { "data" };
    }
}
