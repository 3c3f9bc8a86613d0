/*
 * Stand-in for the consent SDK's status. With no consent server the status stays unknown.
 */
package consent;

public enum ConsentStatus {
    UNKNOWN
}
