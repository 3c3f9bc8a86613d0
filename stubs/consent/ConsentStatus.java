/*
 * Stand-in for the consent SDK's status. With no consent server the status stays unknown;
 * PERSONALIZED is the user's consent to personalized ads.
 */
package consent;

public enum ConsentStatus {
    UNKNOWN,
    PERSONALIZED
}
