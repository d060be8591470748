package fr.zenrevan.chorus.interfaces;

/**
 * Implemented by items linked to one or more shops, identified by their ids.
 */
public interface BoundedToShops {

    /**
     * Array of shop ids, as Integer objects rather than primitive ints.
     */
    Integer[] getBoundedShopIdsArray();
}
