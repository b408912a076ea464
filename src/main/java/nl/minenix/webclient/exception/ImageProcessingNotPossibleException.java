/*
 * Thrown by processImageCapture when a result is not a pending file choice.
 */
package nl.minenix.webclient.exception;

public class ImageProcessingNotPossibleException extends Exception
{
}
