/*
 * Holds six text settings for the step feature: promo code, steps number and four welcome text
 * parts. Each is a plain string field with a getter and setter, and each starts as an empty
 * string. isEmpty tests for null rather than an empty string. A fresh instance, including one
 * returned by empty(), therefore reports false until every field has been set to null.
 */
package fr.zenrevan.chorus.model;

public class StepinConfiguration {

    /**
     * Every field starts as "" rather than null.
     */
    private String promoCode = "";

    private String stepsNumber = "";

    private String welcomePresentationTextStart = "";

    private String welcomePresentationTextEnd = "";

    private String welcomeLinkedTextStart = "";

    private String welcomeLinkedTextEnd = "";

    public StepinConfiguration() {
    }

    public String getPromoCode() {
        return promoCode;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public String getStepsNumber() {
        return stepsNumber;
    }

    public void setStepsNumber(String stepsNumber) {
        this.stepsNumber = stepsNumber;
    }

    public String getWelcomePresentationTextStart() {
        return welcomePresentationTextStart;
    }

    public void setWelcomePresentationTextStart(String welcomePresentationTextStart) {
        this.welcomePresentationTextStart = welcomePresentationTextStart;
    }

    public String getWelcomePresentationTextEnd() {
        return welcomePresentationTextEnd;
    }

    public void setWelcomePresentationTextEnd(String welcomePresentationTextEnd) {
        this.welcomePresentationTextEnd = welcomePresentationTextEnd;
    }

    public String getWelcomeLinkedTextStart() {
        return welcomeLinkedTextStart;
    }

    public void setWelcomeLinkedTextStart(String welcomeLinkedTextStart) {
        this.welcomeLinkedTextStart = welcomeLinkedTextStart;
    }

    public String getWelcomeLinkedTextEnd() {
        return welcomeLinkedTextEnd;
    }

    public void setWelcomeLinkedTextEnd(String welcomeLinkedTextEnd) {
        this.welcomeLinkedTextEnd = welcomeLinkedTextEnd;
    }

    /**
     * Returns true only when all six fields are null; an empty string counts as set.
     */
    public boolean isEmpty() {
        return promoCode == null &&
                stepsNumber == null &&
                welcomePresentationTextStart == null &&
                welcomePresentationTextEnd == null &&
                welcomeLinkedTextStart == null &&
                welcomeLinkedTextEnd == null;
    }

    /**
     * Returns a plain new instance with every field set to "".
     */
    public static StepinConfiguration empty() {
        return new StepinConfiguration();
    }

    /**
     * Returns the same instance unchanged, so a call can be chained.
     */
    public StepinConfiguration fillUp() {
        return this;
    }
}
