/*
 * getExistingRegistrationId throws this when the stored app version no longer matches.
 */
package nl.minenix.gcm.exception;

public class RegistrationExpiredException extends GcmException
{
}
