/*
 * User-info reply wrapping one UserNet; getElementName lists user so that CollectionAdapter drops
 * it when it arrives as an array.
 */
package fr.zenrevan.chorus.network.model;

public class UserInfosNet extends BaseResponseModel implements WrongElement {
    private  UserNet user;

    public UserNet getUser() {
        return user;
    }

    @Override
    public String[] getElementName() {
        return new String[] { "user" };
    }
}
