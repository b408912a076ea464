/*
 * Checked base of the registration exceptions, so one catch clause can cover both.
 */
package nl.minenix.gcm.exception;

public class GcmException extends Exception
{
}
