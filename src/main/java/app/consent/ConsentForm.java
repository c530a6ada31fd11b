/*
 * Defines a consent form type whose nested listener reports when it is dismissed.
 */
package app.consent;

public interface ConsentForm {
    public static interface  ConsentDismissListener {
        public void onDismissed();
    }

}
