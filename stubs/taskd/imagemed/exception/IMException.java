// Stand-in for the platform's checked exception.
package imagemed.exception;

public class IMException extends Exception
{
    public IMException(String message)
    {
        super(message);
    }
}
