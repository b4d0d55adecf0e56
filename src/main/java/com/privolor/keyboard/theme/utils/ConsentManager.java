/*
 * Keeps consent state as flags in the "consent_prefs" file and combines them into whether
 * analytics may run. requestConsentInfo asks the Google consent SDK for the status of the
 * publisher taken from the AdMob app id, and the caller's listener gets the result.
 * showConsentForm shows a dialog the user must answer. The answer is written to the SDK and to the
 * local personalized flag, then posted as a ConsentEvent on EventBus. The static checks depend
 * only on those stored flags.
 */
package com.privolor.keyboard.theme.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.privolor.keyboard.theme.EventBus;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;

public class ConsentManager {

    private static final String PREFS_NAME = "consent_prefs";
    private static final String KEY_CCPA_REQUIRED = "ccpa_required";
    private static final String KEY_CCPA_NOT_REQUIRED = "ccpa_not_required";
    private static final String KEY_GDPR_REQUIRED = "gdpr_required";
    private static final String KEY_PERSONALIZED_ADS = "personalized_ads";
    private static final String FORM_TAG = "consent_form";

    /**
     * Used only by the instance methods; all static helpers take their own Context.
     */
    private final Context context;

    public ConsentManager(Context context) {
        this.context = context;
    }

    public void requestConsentInfo(ConsentInfoUpdateListener listener) {
        // The publisher id is passed as the single entry of the id array the SDK expects.
        ConsentInformation.getInstance(context).requestConsentInfoUpdate(new String[]{getPublisherId()}, listener);
    }

    public void showConsentForm(FragmentManager fragmentManager) {
        new ConsentFormDialog().show(fragmentManager, FORM_TAG);
    }

    private String getPublisherId() {
        // Strips the "ca-app-" prefix and everything from "~" on, e.g. "ca-app-pub-1~2" becomes
        // "pub-1".
        return context.getString(R.string.admob_app_id).replaceFirst("^ca-app-", "").replaceFirst("~.*$", "");
    }

    public static boolean isAnalyticsAllowed(Context context) {
        // Both a consent state and a true personalized flag are needed. For example, with consent
        // marked not required but no form answer stored, isPersonalizedAds reads false, so
        // analytics stays off.
        return (isConsentCompleted(context) || isConsentNotRequired(context)) && isPersonalizedAds(context);
    }

    public static boolean isConsentCompleted(Context context) {
        // Presence of the key counts as done, so a non-personalized answer also completes consent.
        return prefs(context).contains(KEY_PERSONALIZED_ADS);
    }

    public static boolean isConsentNotRequired(Context context) {
        // The not-required flag counts only while neither the CCPA nor the GDPR flag is set.
        return prefs(context).getBoolean(KEY_CCPA_NOT_REQUIRED, false) && !isCcpaRequired(context) && !isGdprRequired(context);
    }

    public static boolean isCcpaRequired(Context context) {
        return prefs(context).getBoolean(KEY_CCPA_REQUIRED, false);
    }

    public static boolean isGdprRequired(Context context) {
        return prefs(context).getBoolean(KEY_GDPR_REQUIRED, false);
    }

    public static boolean isPersonalizedAds(Context context) {
        // Reads false until the form has been answered.
        return prefs(context).getBoolean(KEY_PERSONALIZED_ADS, false);
    }

    public static void setCcpaRequired(Context context, boolean required) {
        prefs(context).edit().putBoolean(KEY_CCPA_REQUIRED, required).apply();
    }

    public static void setGdprRequired(Context context, boolean required) {
        prefs(context).edit().putBoolean(KEY_GDPR_REQUIRED, required).apply();
    }

    public static void setCcpaNotRequired(Context context, boolean notRequired) {
        prefs(context).edit().putBoolean(KEY_CCPA_NOT_REQUIRED, notRequired).apply();
    }

    public static void setPersonalizedAds(Context context, boolean personalized) {
        prefs(context).edit().putBoolean(KEY_PERSONALIZED_ADS, personalized).apply();
    }

    private static SharedPreferences prefs(Context context) {
        // Going through the application context makes every caller reach the same file whatever
        // Context it passes.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Posted on EventBus after each form answer; personalized holds the button the user chose.
     */
    public static class ConsentEvent {
        public final boolean personalized;

        public ConsentEvent(boolean personalized) {
            this.personalized = personalized;
        }
    }

    /**
     * Declared static and public so the FragmentManager can re-create it through its no-argument
     * constructor.
     */
    public static class ConsentFormDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Not cancelable, so Back and outside touches leave the dialog up; the user has to
            // press one of the two buttons.
            setCancelable(false);
            // When the CCPA flag is set its texts are used; otherwise the dialog shows the GDPR
            // wording.
            boolean ccpa = isCcpaRequired(requireContext());
            return new AlertDialog.Builder(requireContext())
                    .setTitle(ccpa ? R.string.consent_ccpa_title : R.string.consent_gdpr_title)
                    .setMessage(ccpa ? R.string.consent_ccpa_message : R.string.consent_gdpr_message)
                    .setPositiveButton(ccpa ? R.string.consent_ccpa_allow : R.string.consent_gdpr_personalized, (dialog, which) -> onChoice(true))
                    .setNegativeButton(ccpa ? R.string.consent_ccpa_do_not_sell : R.string.consent_gdpr_non_personalized, (dialog, which) -> onChoice(false))
                    .create();
        }

        /**
         * Marking the SDK status and storing the flag makes isConsentCompleted true from now on;
         * the AlertDialog closes itself after the button press.
         */
        private void onChoice(boolean personalized) {
            Context context = requireContext();
            ConsentInformation.getInstance(context).setConsentStatus(personalized ? ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED);
            setPersonalizedAds(context, personalized);
            EventBus.getInstance().post(new ConsentEvent(personalized));
        }
    }
}
