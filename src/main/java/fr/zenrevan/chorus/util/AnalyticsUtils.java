/*
 * Turns UI clicks and screen views into analytics events sent through FirebaseHelper, using labels
 * read from the tags.json asset. A single, lazily created instance parses that file once into a
 * JSON plan. click() and tag() each switch on an enum constant to pick a key, look up its entry
 * under "click" or "pages", fill <KEY> placeholders from the caller's map, and send an "eventGA"
 * or "screenGA" event. Every sent event also carries fixed environment, country and mall fields,
 * plus app* copies of the TITLE, PARTNER, VALUE, LABEL and CODE parameters. When the asset fails
 * to load or a key is missing, the failure is logged and no event is sent.
 */
package fr.zenrevan.chorus.util;

import android.content.res.AssetManager;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.Config;
import fr.zenrevan.chorus.firebase.FirebaseHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONObject;

import timber.log.Timber;

public class AnalyticsUtils {
    /**
     * Click and display events accepted by click(); each case there maps a constant to a key under
     * "click" in the plan, and some pairs share one key.
     */
    public enum KLATClick {
        KLATClick_Mon_compte_Validation_informations_personnelles,
        KLATClick_Mon_compte_Modification_informations_personnelles,
        KLATClick_Mon_espace_Je_valide_mes_preferences_mes_bons_plans,
        KLATClick_Mon_espace_J_enregistre_mes_preferences_mes_bons_plans,
        KLATClick_Mon_compte_Se_connecter,
        KLATClick_Mon_compte_Creer_un_compte,
        KLATClick_Telecharger_PARTNER_TITLE,
        KLATClick_Utiliser_le_bon_plan_beacon_TITLE_oui,
        KLATClick_Utiliser_le_bon_plan_beacon_TITLE_non,
        KLATClick_Utiliser_le_bon_plan_nonbeacon_TITLE_oui,
        KLATClick_Utiliser_le_bon_plan_nonbeacon_TITLE_non,
        KLATClick_J_en_profite_TITLE,
        KLATClick_J_en_profite_OK_TITLE,
        KLATClick_Mon_espace_Mes_preferences_mes_bons_plans,
        KLATClick_Notification_ibeacon_LABEL_SHOWNO,
        KLATClick_Notification_ibeacon_LABEL_SHOWYES,
        KLATClick_Notification_stimshop_CODE_SHOWNO,
        KLATClick_Notification_stimshop_CODE_SHOWYES,
        KLATClick_Prehome_SHOWYES, KLATClick_Prehome_SHOWNO,
        KLATClick_Popup_PlaceOfParking_SHOWYES,
        KLATClick_Action_ServiceParking_SHOWYES, KLATClick_Action_ServiceParking_SHOWNO,
        KLATClick_Action_Critizr_SHOW, KLATClick_Action_Critizr_SENT, KLATClick_Action_Critizr_CANCELLED
    }

    /**
     * Screens accepted by tag(); each case there maps a constant to a key under "pages", and a few
     * keys differ from the constant's name, so tags.json must spell them as the switch does.
     */
    public enum KLATPage {
        KLATPage_Catalogue_tous_les_catalogues_catalogue_TITLE,
        KLATPage_Catalogue_accueil_catalogues,
        KLATPage_Catalogue_catalogue_liste_VALUE,
        KLATPage_Mentions_legales,
        KLATPage_Mentions_legales_confidentialite,
        KLATPage_Cinema_accueil_cinema,
        KLATPage_Mon_compte_modification_de_ses_informations_personnelles,
        KLATPage_Bons_plans_bons_plans_beacon_TITLE,
        KLATPage_Bons_plans_bons_plans_PARTNER_TITLE,
        KLATPage_Bons_plans_bons_plans_votre_centre_TITLE,
        KLATPage_Parcours_shopping_liste_boutique_parcours_shopping_parcours_shopping_TITLE,
        KLATPage_Jeux_concours_TITLE, KLATPage_Slider_home_TITLE, KLATPage_Jeux_concours,
        KLATPage_Carte_cadeau, KLATPage_Home_Page,
        KLATPage_Horaires_acces_horaires, KLATPage_Horaires_acces_plan_acces, KLATPage_Horaires_acces_ou_est_ma_voiture,
        KLATPage_Bons_plans_accueil_mes_bons_plans, KLATPage_Bons_plans_accueil_bons_de_reduction, KLATPage_Bons_plans_accueil_tous_les_bons_plans,
        KLATPage_Plan_du_centre, KLATPage_Cinema_TITLE,
        KLATPage_Actualites_accueil_actualites, KLATPage_Actualites_toutes_les_actualites, KLATPage_Actualites_actualites_page_liste_VALUE,
        KLATPage_Evenements_accueil_evenements,
        KLATPage_Shopping_shopping_liste_alphabetique,
        KLATPage_Shopping_shopping_liste_promo,
        KLATPage_Recherche,
        KLATPage_Services_parking,
        KLATPage_Services_toilettes,
        KLATPage_Services_TITLE,
        KLATPage_Parcours_shopping_parcours_shopping_vide,
        KLATPage_Parcours_shopping_parcours_shopping_boutiques,
        KLATPage_Parcours_shopping_parcours_shopping_bons_plans,
        KLATPage_Parcours_shopping_parcours_shopping_catalogues,
        KLATPage_Mon_Compte_liste_categories,
        KLATPage_Mon_Compte_choix_marques,
        KLATPage_Non_logge_pre_home, KLATPage_Non_logge_se_connecter, KLATPage_Non_logge_creation_compte, KLATPage_Non_logge_liste_categories, KLATPage_Non_logge_choix_marques, KLATPage_Non_logge_felicitation, KLATPage_Non_logge_rappel_mdp_pseudo,

        KLATPage_Actualites_toutes_les_actualites_TITLE, KLATPage_Evenements_TITLE, KLATPage_Inscription_formulaire, KLATPage_Inscription_se_connecter_s_inscrire, KLATPage_Inscription_validation_formulaire, KLATPage_Preferences_accueil_mes_bons_plans, KLATPage_Preferences_accueil_mon_espace_preferences, KLATPage_Shopping_Home_Page,

        KLATPage_Shopping_TITLE_TITLE_accueil, KLATPage_Shopping_TITLE_TITLE_actus, KLATPage_Shopping_TITLE_TITLE_catalogue, KLATPage_Shopping_TITLE_TITLE_onglet_bons_plans, KLATPage_Shopping_shopping_liste_categorie
    }

    /**
     * Built on the first getInstance call and then reused, so tags.json is read and parsed only
     * once.
     */
    private static AnalyticsUtils instance;

    /**
     * Root of tags.json, read as "click" -> key -> "firebase" object and "pages" -> key ->
     * "firebase" string; null when loading or parsing failed, in which case both lookups return
     * null and no event is sent.
     */
    private final JSONObject plan;

    /**
     * The first call builds the instance, so the asset is read and parsed on the calling thread;
     * later calls return the same object.
     */
    public static AnalyticsUtils getInstance() {
        if (instance == null) {
            instance = new AnalyticsUtils();
        }
        return instance;
    }

    /**
     * Reads the whole asset into memory, decodes it as UTF-8 and parses it; any exception (missing
     * asset, I/O error, bad JSON) is logged and leaves plan null instead of failing construction.
     * App.getAppContext() must already be usable when getInstance is first called.
     */
    private AnalyticsUtils() {
        AssetManager am = App.getAppContext().getAssets();
        ByteArrayOutputStream buffer = null;
        InputStream is = null;
        JSONObject planTmp = null;
        try {
            is = am.open("tags.json");
            buffer = new ByteArrayOutputStream();
            // Copies in chunks of up to 1000 bytes; only the first nb bytes of each read are
            // written, so a short read does not copy stale bytes from the previous chunk.
            byte[] buf = new byte[1000];
            while (is.available() > 0) {
                int nb = is.read(buf);
                buffer.write(buf, 0, nb);
            }
            // Decoding happens only after all bytes are gathered, so a multi-byte UTF-8 character
            // split across two chunks still decodes correctly.
            planTmp = new JSONObject(buffer.toString("UTF-8"));
        } catch (Exception e) {
            Timber.e(e, "Impossible de charger le plan");
        } finally {
            try {
                is.close();
            } catch (Exception e) {
            }
            try {
                buffer.close();
            } catch (Exception e) {
            }
        }
        // Assigned once here because plan is final; planTmp is still null if anything above threw.
        plan = planTmp;
    }

    /**
     * Builds a map from alternating keys and values, e.g. buildParam("TITLE", "Soldes", "CODE",
     * "42") gives {TITLE=Soldes, CODE=42}. A repeated key keeps its last value, and no arguments
     * give an empty map, which click and tag treat like no parameters.
     */
    public static Map<String, String> buildParam(String ...args) {
        // An odd count would leave a key without a value, so it is rejected before anything is
        // built; three arguments throw with "size is 3".
        if (args.length % 2 != 0) {
            throw new IllegalArgumentException("The array has to be of an even size - size is " + args.length);
        }
        Map<String, String> result = new HashMap<>();
        // Steps by two, pairing args[i] with args[i+1]; the even-length check keeps i+1 in range.
        for (int i = 0; i < args.length; i += 2) {
            result.put(args[i], args[i+1]);
        }
        return result;
    }

    /**
     * Looks up plan[p1][p2]["firebase"] and returns its campaign, variant and emplacement strings,
     * with null for any that is absent. Returns null when plan or a key is null, or when a level
     * is missing or not an object, because org.json's getJSONObject then throws JSONException,
     * which is caught and logged.
     */
    private String[] getPlanClickFirebase(String p1, String p2) {
        if (plan != null && p1 != null && p2 != null) {
            try {
                JSONObject o1 = plan.getJSONObject(p1);
                if (o1 == null) {
                    throw new Exception("Missing p1 key "+p1);
                }
                JSONObject o2 = o1.getJSONObject(p2);
                if (o2 == null) {
                    throw new Exception("Missing p2 key "+p2);
                }
                JSONObject o3 = o2.getJSONObject("firebase");
                if (o3 == null) {
                    throw new Exception("Missing lg key firebase");
                }
                // Order matters: click reads [0] as campaign, [1] as variant and [2] as
                // emplacement.
                return new String[]{
                        o3.has("campaign") ? o3.getString("campaign") : null,
                        o3.has("variant") ? o3.getString("variant") : null,
                        o3.has("emplacement") ? o3.getString("emplacement") : null
                };
            } catch (Exception e) {
                // The key pair is logged so the faulty tags.json entry can be found; the caller
                // then sends nothing.
                Timber.e(e, "Plan invalide pour les clefs "+p1+", "+p2);
            }
        }
        return null;
    }

    /**
     * Sends one "eventGA" event for click, with event_category, event_action and event_label taken
     * from the plan's campaign, variant and emplacement after placeholder substitution. param may
     * be null or empty; labels are then sent as written and no app* fields are added. click must
     * not be null, since switching on a null enum throws NullPointerException.
     */
    public void click(KLATClick click, Map<String, String> param) {
        String labelCampagin = null;
        String labelVariant = null;
        String labelEmplacement = null;
        // Set to false only by the default branch, which makes the method return before anything
        // is sent.
        boolean click_ok = true;
        // true when the event is a display ("show") rather than a click
        boolean send_ok = false;

        // Stays null if the plan lookup fails, and that suppresses the whole event below.
        String[] tabLabel = null;

        switch (click) {
            case KLATClick_Telecharger_PARTNER_TITLE:
                // Firebase
                tabLabel = getPlanClickFirebase("click", "KLATClick_Telecharger_PARTNER_TITLE");
                break;
            case KLATClick_Mon_compte_Validation_informations_personnelles:
                // Firebase
                tabLabel = getPlanClickFirebase("click", "KLATClick_Mon_compte_Validation_informations_personnelles");
                break;
            case KLATClick_Mon_compte_Modification_informations_personnelles:
                // Firebase
                tabLabel = getPlanClickFirebase("click", "KLATClick_Mon_compte_Modification_informations_personnelles");
                break;
            case KLATClick_Mon_espace_Je_valide_mes_preferences_mes_bons_plans:
                // Firebase
                tabLabel = getPlanClickFirebase("click", "KLATClick_Mon_espace_Je_valide_mes_preferences_mes_bons_plans");
                break;
            case KLATClick_Mon_espace_J_enregistre_mes_preferences_mes_bons_plans:
                // Firebase
                tabLabel = getPlanClickFirebase("click", "KLATClick_Mon_espace_J_enregistre_mes_preferences_mes_bons_plans");
                break;
            case KLATClick_Mon_compte_Se_connecter:
                // Firebase
                tabLabel = getPlanClickFirebase("click", "KLATClick_Mon_compte_Se_connecter");
                break;
            case KLATClick_Mon_compte_Creer_un_compte:
                // Firebase
                tabLabel = getPlanClickFirebase("click", "KLATClick_Mon_compte_Creer_un_compte");
                break;
            case KLATClick_Utiliser_le_bon_plan_beacon_TITLE_oui:
                // Firebase
                tabLabel = getPlanClickFirebase("click", "KLATClick_Utiliser_le_bon_plan_beacon_TITLE_oui");
                break;
            case KLATClick_Utiliser_le_bon_plan_beacon_TITLE_non:
                // Firebase
                tabLabel = getPlanClickFirebase("click", "KLATClick_Utiliser_le_bon_plan_beacon_TITLE_non");
                break;
            case KLATClick_Utiliser_le_bon_plan_nonbeacon_TITLE_oui:
                // Firebase
                tabLabel = getPlanClickFirebase("click", "KLATClick_Utiliser_le_bon_plan_nonbeacon_TITLE_oui");
                break;
            case KLATClick_Utiliser_le_bon_plan_nonbeacon_TITLE_non:
                // Firebase
                tabLabel = getPlanClickFirebase("click", "KLATClick_Utiliser_le_bon_plan_nonbeacon_TITLE_non");
                break;
            case KLATClick_J_en_profite_TITLE:
                // Firebase
                tabLabel = getPlanClickFirebase("click", "KLATClick_J_en_profite_TITLE");
                break;
            case KLATClick_J_en_profite_OK_TITLE:
                // Firebase
                tabLabel = getPlanClickFirebase("click", "KLATClick_J_en_profite_OK_TITLE");
                break;
            case KLATClick_Mon_espace_Mes_preferences_mes_bons_plans:
                // Firebase
                tabLabel = getPlanClickFirebase("click", "KLATClick_Mon_espace_Mes_preferences_mes_bons_plans");
                break;
            case KLATClick_Notification_ibeacon_LABEL_SHOWNO:
                // Firebase
                tabLabel = getPlanClickFirebase("click", "KLATClick_Notification_ibeacon_LABEL_SHOWNO");
                break;
            case KLATClick_Notification_ibeacon_LABEL_SHOWYES:
                // Firebase
                tabLabel = getPlanClickFirebase("click", "KLATClick_Notification_ibeacon_LABEL_SHOWYES");
                // The two notification constants each have their own plan key, and only SHOWYES is
                // flagged as a display.
                send_ok = true;
                break;
            case KLATClick_Notification_stimshop_CODE_SHOWNO:
                // Firebase
                tabLabel = getPlanClickFirebase("click", "KLATClick_Notification_stimshop_CODE_SHOWNO");
                break;
            case KLATClick_Notification_stimshop_CODE_SHOWYES:
                // Firebase
                tabLabel = getPlanClickFirebase("click", "KLATClick_Notification_stimshop_CODE_SHOWYES");
                send_ok = true;
                break;
            // Prehome_SHOWYES and Prehome_SHOWNO both read the "KLATClick_Prehome" entry, so they
            // send the same labels and differ only in appShowOrClick: "show" here, "click" for
            // SHOWNO.
            case KLATClick_Prehome_SHOWYES:
                // Firebase
                tabLabel = getPlanClickFirebase("click", "KLATClick_Prehome");
                send_ok = true;
                break;
            case KLATClick_Prehome_SHOWNO:
                // Firebase
                tabLabel = getPlanClickFirebase("click", "KLATClick_Prehome");
                break;
            case KLATClick_Popup_PlaceOfParking_SHOWYES:
                // Firebase
                tabLabel = getPlanClickFirebase("click", "KLATClick_Popup_PlaceOfParking");
                send_ok = true;
                break;
            // Shares "KLATClick_Action_ServiceParking" with SHOWNO below, in the same way as the
            // Prehome pair.
            case KLATClick_Action_ServiceParking_SHOWYES:
                // Firebase
                tabLabel = getPlanClickFirebase("click", "KLATClick_Action_ServiceParking");
                send_ok = true;
                break;
            case KLATClick_Action_ServiceParking_SHOWNO:
                // Firebase
                tabLabel = getPlanClickFirebase("click", "KLATClick_Action_ServiceParking");
                break;
            case KLATClick_Action_Critizr_SHOW:
                // Firebase
                tabLabel = getPlanClickFirebase("click", "KLATClick_Action_Critizr_SHOW");
                // Only SHOW counts as a display; SENT and CANCELLED below are reported as clicks.
                send_ok = true;
                break;
            case KLATClick_Action_Critizr_SENT:
                // Firebase
                tabLabel = getPlanClickFirebase("click", "KLATClick_Action_Critizr_SENT");
                break;
            case KLATClick_Action_Critizr_CANCELLED:
                // Firebase
                tabLabel = getPlanClickFirebase("click", "KLATClick_Action_Critizr_CANCELLED");
                break;
            // Covers any KLATClick constant that has no case here; such a constant sends nothing.
            default:
                click_ok = false;
                break;
        }

        if (!click_ok) {
            return;
        }

        // A null tabLabel (no plan, missing key or bad entry) means no event at all, not an event
        // with empty labels.
        if  (tabLabel != null) {
            labelCampagin = tabLabel[0];
            labelVariant = tabLabel[1];
            labelEmplacement = tabLabel[2];

            // Empty labels are turned into null so they are skipped during substitution and left
            // out of the event fields.
            if (labelCampagin != null && labelCampagin.equalsIgnoreCase("")) {
                labelCampagin = null;
            }
            if (labelVariant != null && labelVariant.equalsIgnoreCase("")) {
                labelVariant = null;
            }
            if (labelEmplacement != null && labelEmplacement.equalsIgnoreCase("")) {
                labelEmplacement = null;
            }

            Map<String, String> paramFirebase = new HashMap<>();

            // Entries are applied in the iteration order of the caller's map. This order matters
            // only when a value contains another key's placeholder: with TITLE="<CODE>" and
            // CODE="42", the result is "42" or "<CODE>" depending on which entry comes first.
            if (param != null && param.size() > 0) {
                for (String key : param.keySet()) {
                    String val = param.get(key);
                    // Null values are skipped, so their placeholders stay in the labels unchanged.
                    if (val != null) {
                        if (labelCampagin != null) {
                            // Substitution goes through String.replaceAll, so "<"+key+">" is read
                            // as a regex, while val is quoted and copied as is, including any $
                            // or \. Example: campaign "Offre <TITLE>"
                            // with TITLE=Soldes becomes "Offre Soldes". A placeholder with no
                            // matching key stays in the label as written.
                            labelCampagin = labelCampagin.replaceAll("<"+key+">", Matcher.quoteReplacement(val));
                        }
                        if (labelVariant != null) {
                            labelVariant = labelVariant.replaceAll("<"+key+">", Matcher.quoteReplacement(val));
                        }
                        if (labelEmplacement != null) {
                            labelEmplacement = labelEmplacement.replaceAll("<"+key+">", Matcher.quoteReplacement(val));
                        }
                    }
                }

                // firebase
                if (param.containsKey("TITLE")) {
                    // This check and the next four copy the raw parameter values, not the
                    // substituted labels, into appTitle, appPartner, appValue, appLabel and
                    // appCode. A key that is present with a null value is still copied, as null.
                    // Other keys are used only for substitution.
                    paramFirebase.put("appTitle", param.get("TITLE"));
                }
                if (param.containsKey("PARTNER")) {
                    paramFirebase.put("appPartner", param.get("PARTNER"));
                }
                if (param.containsKey("VALUE")) {
                    paramFirebase.put("appValue", param.get("VALUE"));
                }
                if (param.containsKey("LABEL")) {
                    paramFirebase.put("appLabel", param.get("LABEL"));
                }
                if (param.containsKey("CODE")) {
                    paramFirebase.put("appCode", param.get("CODE"));
                }
            }

            // Added to every sent event, even with no param. appEnvironment is the literal "prod",
            // and the other two values come from Config.
            paramFirebase.put("appEnvironment", "prod");
            paramFirebase.put("appCountry", Config.PARAM_FirebaseCountry);
            paramFirebase.put("appMall", Config.PARAM_FirebaseMall);
            // send_ok was set only by the display cases in the switch; every other constant
            // reports "click".
            if (send_ok) {
                paramFirebase.put("appShowOrClick", "show");
            } else {
                paramFirebase.put("appShowOrClick", "click");
            }
            try {
                // Checked again after substitution because a placeholder can expand to nothing:
                // campaign "<TITLE>" with TITLE="" becomes "", and event_category is then left
                // out.
                if (labelCampagin != null && labelCampagin.length() > 0) {
                    paramFirebase.put("event_category", labelCampagin);
                }
                if (labelVariant != null && labelVariant.length() > 0) {
                    paramFirebase.put("event_action", labelVariant);
                }
                if (labelEmplacement != null && labelEmplacement.length() > 0) {
                    paramFirebase.put("event_label", labelEmplacement);
                }
                // Any exception from the Firebase layer is logged and swallowed, so a tagging
                // failure does not reach the caller of click.
                FirebaseHelper.getInstance().tag("eventGA", paramFirebase);
            } catch(Exception e) {
                Timber.e(e, "Error firebase");
            }
        }
    }

        /**
         * Works like getPlanClickFirebase, except that the "firebase" entry here is a single
         * screen-name string. It logs and returns null on any missing level, or when plan or a key
         * is null.
         */
        private String getPlanPageFirebase(String p1, String p2) {
        if (plan != null && p1 != null && p2 != null) {
            try {
                JSONObject o1 = plan.getJSONObject(p1);
                if (o1 == null) {
                    throw new Exception("Missing p1 key "+p1);
                }
                JSONObject o2 = o1.getJSONObject(p2);
                if (o2 == null) {
                    throw new Exception("Missing p2 key "+p2);
                }
                String str = o2.getString("firebase");
                if (str == null) {
                    throw new Exception("Missing lg key firebase");
                }
                return str;
            } catch (Exception e) {
                Timber.e(e, "Plan invalide pour les clefs "+p1+", "+p2);
            }
        }
        return null;
    }

    /**
     * Sends one "screenGA" event whose appScreen is the plan's screen name for page, with <KEY>
     * placeholders filled from param. page must not be null, since switching on a null enum
     * throws; param may be null or empty. Nothing is sent when the lookup fails or gives an empty
     * name.
     */
    public void tag(KLATPage page, Map<String, String> param) {
        String labelName = null;
        boolean ok = true;
        switch (page) {
            case KLATPage_Mon_Compte_liste_categories:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Mon_Compte_liste_categories");
                break;
            case KLATPage_Mon_Compte_choix_marques:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Mon_Compte_choix_marques");
                break;
            case KLATPage_Non_logge_pre_home:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Non_logge_pre_home");
                break;
            case KLATPage_Non_logge_se_connecter:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Non_logge_se_connecter");
                break;
            case KLATPage_Non_logge_creation_compte:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Non_logge_creation_compte");
                break;
            case KLATPage_Non_logge_liste_categories:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Non_logge_liste_categories");
                break;
            case KLATPage_Non_logge_choix_marques:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Non_logge_choix_marques");
                break;
            case KLATPage_Non_logge_felicitation:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Non_logge_felicitation");
                break;
            case KLATPage_Non_logge_rappel_mdp_pseudo:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Non_logge_rappel_mdp_pseudo");
                break;
            case KLATPage_Catalogue_tous_les_catalogues_catalogue_TITLE:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Catalogue_tous_les_catalogues_catalogue_TITLE");
                break;
            case KLATPage_Catalogue_accueil_catalogues:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Catalogue_accueil_catalogues");
                break;
            case KLATPage_Catalogue_catalogue_liste_VALUE:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Catalogue_catalogue_liste_VALUE");
                break;
            case KLATPage_Mentions_legales:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Mentions_legales");
                break;
            // Reads the "KLATPage_Mentions_legales" entry, so both legal screens report the same
            // screen name.
            case KLATPage_Mentions_legales_confidentialite:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Mentions_legales");
                break;
            case KLATPage_Cinema_accueil_cinema:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Cinema_accueil_cinema");
                break;
            case KLATPage_Mon_compte_modification_de_ses_informations_personnelles:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Mon_compte_modification_de_ses_informations_personnelles");
                break;
            case KLATPage_Inscription_formulaire:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Inscription_formulaire");
                break;
            case KLATPage_Inscription_validation_formulaire:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Inscription_validation_formulaire");
                break;
            case KLATPage_Preferences_accueil_mon_espace_preferences:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Preferences_accueil_mon_espace_preferences");
                break;
            case KLATPage_Inscription_se_connecter_s_inscrire:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Inscription_se_connecter_s_inscrire");
                break;
            case KLATPage_Bons_plans_bons_plans_beacon_TITLE:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Bons_plans_bons_plans_beacon_TITLE");
                break;
            case KLATPage_Bons_plans_bons_plans_PARTNER_TITLE:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Bons_plans_bons_plans_PARTNER_TITLE");
                break;
            case KLATPage_Bons_plans_bons_plans_votre_centre_TITLE:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Bons_plans_bons_plans_votre_centre_TITLE");
                break;
            case KLATPage_Parcours_shopping_liste_boutique_parcours_shopping_parcours_shopping_TITLE:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Parcours_shopping_liste_boutique_parcours_shopping_parcours_shopping_TITLE");
                break;
            case KLATPage_Jeux_concours_TITLE:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Jeux_concours_TITLE");
                break;
            case KLATPage_Slider_home_TITLE:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Slider_home_TITLE");
                break;
            case KLATPage_Jeux_concours:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Jeux_concours");
                break;
            case KLATPage_Carte_cadeau:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Carte_cadeau");
                break;
            case KLATPage_Home_Page:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Home_Page");
                break;
            case KLATPage_Horaires_acces_horaires:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Horaires_acces_horaires");
                break;
            case KLATPage_Horaires_acces_plan_acces:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Horaires_acces_plan_acces");
                break;
            case KLATPage_Horaires_acces_ou_est_ma_voiture:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Horaires_acces_ou_est_ma_voiture");
                break;
            case KLATPage_Bons_plans_accueil_mes_bons_plans:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Bons_plans_accueil_mes_bons_plans");
                break;
            case KLATPage_Bons_plans_accueil_bons_de_reduction:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Bons_plans_accueil_bons_de_reduction");
                break;
            case KLATPage_Bons_plans_accueil_tous_les_bons_plans:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Bons_plans_accueil_tous_les_bons_plans");
                break;
            case KLATPage_Preferences_accueil_mes_bons_plans:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Preferences_accueil_mes_bons_plans");
                break;
            case KLATPage_Plan_du_centre:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Plan_du_centre");
                break;
            case KLATPage_Cinema_TITLE:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Cinema_TITLE");
                break;
            case KLATPage_Actualites_toutes_les_actualites_TITLE:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Actualites_toutes_les_actualites_TITLE");
                break;
            case KLATPage_Evenements_TITLE:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Evenements_TITLE");
                break;
            case KLATPage_Actualites_accueil_actualites:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Actualites_accueil_actualites");
                break;
            case KLATPage_Actualites_toutes_les_actualites:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Actualites_toutes_les_actualites");
                break;
            case KLATPage_Actualites_actualites_page_liste_VALUE:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Actualites_actualites_page_liste_VALUE");
                break;
            case KLATPage_Evenements_accueil_evenements:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Evenements_accueil_evenements");
                break;
            case KLATPage_Shopping_shopping_liste_alphabetique:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Shopping_shopping_liste_alphabetique");
                break;
            case KLATPage_Shopping_shopping_liste_categorie:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Shopping_shopping_liste_categorie");
                break;
            case KLATPage_Shopping_shopping_liste_promo:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Shopping_shopping_liste_promo");
                break;
            case KLATPage_Recherche:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Recherche");
                break;
            // The three Services keys use lowercase "services", and JSON keys are case-sensitive,
            // so tags.json must use this spelling rather than the constant's.
            case KLATPage_Services_parking:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_services_parking");
                break;
            case KLATPage_Services_toilettes:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_services_toilettes");
                break;
            case KLATPage_Services_TITLE:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_services_TITLE");
                break;
            case KLATPage_Parcours_shopping_parcours_shopping_vide:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Parcours_shopping_parcours_shopping_vide");
                break;
            case KLATPage_Parcours_shopping_parcours_shopping_boutiques:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Parcours_shopping_parcours_shopping_boutiques");
                break;
            case KLATPage_Parcours_shopping_parcours_shopping_bons_plans:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Parcours_shopping_parcours_shopping_bons_plans");
                break;
            case KLATPage_Parcours_shopping_parcours_shopping_catalogues:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Parcours_shopping_parcours_shopping_catalogues");
                break;
            case KLATPage_Shopping_Home_Page:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_Shopping_Home_Page");
                break;
            // The four Shopping_TITLE_TITLE keys likewise use lowercase "shopping".
            case KLATPage_Shopping_TITLE_TITLE_accueil:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_shopping_TITLE_TITLE_accueil");
                break;
            case KLATPage_Shopping_TITLE_TITLE_onglet_bons_plans:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_shopping_TITLE_TITLE_onglet_bons_plans");
                break;
            case KLATPage_Shopping_TITLE_TITLE_actus:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_shopping_TITLE_TITLE_actus");
                break;
            case KLATPage_Shopping_TITLE_TITLE_catalogue:
                // Firebase
                labelName = getPlanPageFirebase("pages", "KLATPage_shopping_TITLE_TITLE_catalogue");
                break;
            // Covers any KLATPage constant that has no case here; such a constant sends nothing.
            default:
                ok = false;
                break;
        }
        if (!ok) {
            return;
        }
        // Unlike in click, emptiness is checked before substitution, so a name that substitution
        // reduces to "" is still sent as an empty appScreen.
        if (labelName != null && labelName.length() > 0) {
            Map<String, String> paramFirebase = new HashMap<>();
            if (param != null && param.size() > 0) {
                for (String key : param.keySet()) {
                    String val = param.get(key);
                    if (val != null) {
                        // Same replacement as in click: the key is read as a regex and the value
                        // is inserted literally. Name "Shopping - <TITLE>" with TITLE=Mode becomes
                        // "Shopping - Mode".
                        labelName = labelName.replaceAll("<"+key+">", Matcher.quoteReplacement(val));
                    }
                }

                // firebase
                if (param.containsKey("TITLE")) {
                    // As in click, the raw values of the five known keys are copied to app*
                    // fields, null values included.
                    paramFirebase.put("appTitle", param.get("TITLE"));
                }
                if (param.containsKey("PARTNER")) {
                    paramFirebase.put("appPartner", param.get("PARTNER"));
                }
                if (param.containsKey("VALUE")) {
                    paramFirebase.put("appValue", param.get("VALUE"));
                }
                if (param.containsKey("LABEL")) {
                    paramFirebase.put("appLabel", param.get("LABEL"));
                }
                if (param.containsKey("CODE")) {
                    paramFirebase.put("appCode", param.get("CODE"));
                }
            }
            // The substituted name is the only label sent; screen events carry no event_category,
            // event_action or event_label fields.
            paramFirebase.put("appScreen", labelName);
            paramFirebase.put("appEnvironment", "prod");
            paramFirebase.put("appCountry", Config.PARAM_FirebaseCountry);
            paramFirebase.put("appMall", Config.PARAM_FirebaseMall);
            try {
                // Failures in the Firebase layer are logged and swallowed here as well.
                FirebaseHelper.getInstance().tag("screenGA", paramFirebase);
            } catch(Exception e) {
                Timber.e(e, "Error firebase");
            }
        }
    }

}
