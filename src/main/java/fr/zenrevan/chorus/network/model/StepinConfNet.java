/*
 * Configuration text Gson fills from snake_case keys: a promo code, a steps value, and start and
 * end fragments for the presentation and linked texts. Getters return each value as received,
 * which may be null.
 */
package fr.zenrevan.chorus.network.model;

public class StepinConfNet {
    /**
     * Package-private, so code in the same package can read these fields directly.
     */
    String welcome_promo_code;
    String welcome_steps;
    String welcome_presentation_text_start;
    String welcome_presentation_text_end;
    String welcome_linked_text_start;
    String welcome_linked_text_end;

    public String getWelcome_promo_code() {
        return welcome_promo_code;
    }

    public String getWelcome_steps() {
        return welcome_steps;
    }

    public String getWelcome_presentation_text_start() {
        return welcome_presentation_text_start;
    }

    public String getWelcome_presentation_text_end() {
        return welcome_presentation_text_end;
    }

    public String getWelcome_linked_text_start() {
        return welcome_linked_text_start;
    }

    public String getWelcome_linked_text_end() {
        return welcome_linked_text_end;
    }
}
