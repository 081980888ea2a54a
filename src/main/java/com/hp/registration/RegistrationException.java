package com.hp.registration;

/**
 * Raised when a provider can't be registered, changed or loaded, or when a registration file
 * can't be read.
 */
public class RegistrationException extends Exception
{
    public RegistrationException(String msg)
    {
        super(msg);
    }

    public RegistrationException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    public RegistrationException(Throwable cause)
    {
        super(cause);
    }
}
