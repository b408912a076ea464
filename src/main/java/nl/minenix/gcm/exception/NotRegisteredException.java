/*
 * Carries no fields; callers tell it apart from its sibling only by type.
 */
package nl.minenix.gcm.exception;

public class NotRegisteredException extends GcmException
{
}
