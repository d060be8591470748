/*
 * Reports whether an object opts out of a feature by listing it in a public array field named
 * forbiddenFeatures, read through reflection.
 */
package fr.zenrevan.chorus.util;

import java.lang.reflect.Field;

public class FeaturesHelper {

    /**
     * List of features
     */
    public enum FEATURES {STIMSHOP}

    public static boolean isFeatureForbiddenForThisObject(Object o, FEATURES feature) {

        if (o == null)
            return false;

        if (feature == null)
            return false;

        Class<?> clazz = o.getClass();

        try {
            // getField finds only public fields, inherited ones included; a missing field, a value
            // of another type or any other error gives false, as do null arguments.
            Field ffField = clazz.getField("forbiddenFeatures");

            FEATURES[] ff = (FEATURES[]) ffField.get(o);

            if (ff == null)
                return false;

            for (FEATURES ff1 : ff) {

                if (ff1 == feature)
                    return true;

            }

            return false;
        } catch (NoSuchFieldException e) {
            return false;
        } catch (Exception e) {
            // Error retrieving data
            return false;
        }

    }
}
