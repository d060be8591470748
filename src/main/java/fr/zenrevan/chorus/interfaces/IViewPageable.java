/*
 * A pageable item that supplies a portfolio image URL and a link URL as strings.
 */
package fr.zenrevan.chorus.interfaces;

public interface IViewPageable {

    String getPortFolioImageUrl();

    String getLinkUrl();
}
