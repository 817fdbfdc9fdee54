/*
 * Gives a static exception hook whose body performs no action.
 */
package eu.inmite.android.vodafone.mms.tools;

/**
 * Exception handler
 */
public class ErrorHandler {

    public static void logException(final Throwable e) {
    	
    }
}
