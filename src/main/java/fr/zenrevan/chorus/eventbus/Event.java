/*
 * Defines the event types exchanged over the Otto bus. Otto routes a posted object to @Subscribe
 * methods by its class, so each nested class is its own kind of message. Most carry no fields: the
 * type alone signals that some data changed or that a screen should open. Three carry a payload:
 * CenterUpdated carries a Center, PictureAvailable a Bitmap, and UserDisconnectEvent a flag that
 * tells subscribers whether to launch the splash screen. A subscriber such as the shops list
 * fragment takes ShopsListUpdated as its parameter and reloads its list on each post.
 */
package fr.zenrevan.chorus.eventbus;

import android.graphics.Bitmap;

import fr.zenrevan.chorus.model.Center;

/**
 * Otto events list
 */
public class Event {

    public static class CenterUpdated {

        private final Center mCenter;

        public CenterUpdated(Center center) {
            mCenter = center;
        }

        public Center getCenter() {
            return mCenter;
        }
    }

    public static class ShopsListUpdated {
    }

    public static class NewsListUpdated {
    }

    public static class GoodDealsListUpdated {
    }

    public static class ServicesListUpdated {
    }

    public static class CatalogsListUpdated {
    }

    public static class CategoriesListUpdated {
    }

    public static class HighLightsListUpdated {
    }

    public static class CGUListUpdated {
    }

    public static class CustomCourseUpdated {
    }

    public static class PictureAvailable {

        private final Bitmap mBitmap;

        public PictureAvailable(Bitmap bitmap) {
            mBitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }
    }

    /*
     * Notifies the user disconnected
     */
    public static class UserDisconnectEvent {

        private final boolean mLaunchSplash;

        public UserDisconnectEvent(boolean launchSplash) {
            mLaunchSplash = launchSplash;
        }

        public boolean launchSplash() {
            return mLaunchSplash;
        }
    }

    public static class ParkingPlaceUpdate {
    }

    public static class OpenParkingAFAPARK {
    }

    public static class OpenGoLoyal {
    }

    public static class RefreshAndResetHome {
    }

    public static class LoadingCompleted {
    }

    public static class StepinClickFromMenu {
    }
}
