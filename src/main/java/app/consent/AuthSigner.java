package app.consent;

/**
 * Error reported when a consent form fails to load.
 */
public class AuthSigner {
}
