package edu.fenmeno.sage;

/**
 * Runtime exception indicating that one of the SAGE properties 
 * were set with invalid values.
 *
 */
public class SagePropertyException extends RuntimeException
{

    /**
     * Package-private, so only this package raises it; other code can only catch it.
     */
    SagePropertyException(String msg) {
        super(msg);
    }

}
