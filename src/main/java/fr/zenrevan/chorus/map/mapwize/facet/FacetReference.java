/*
 * Mutable, serializable row model for the facet list: a name, a checked toggle, a separator flag
 * and an int ref.
 */
package fr.zenrevan.chorus.map.mapwize.facet;

import java.io.Serializable;

public class FacetReference  implements Serializable {

    public String name = null;
    public boolean checked = false;
    public boolean separator = false;
    public int ref = 0;

}
