/*
 * An identifiable type that reports which custom course element type it is.
 */
package fr.zenrevan.chorus.interfaces;

import fr.zenrevan.chorus.model.CustomCourseElement;

public interface CustomCoursable extends Identifiable {

    CustomCourseElement.ElementType getCustomCourseType();
}
