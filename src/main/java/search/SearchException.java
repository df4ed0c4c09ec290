package search;

import javax.mail.MessagingException;

/**
 * As a MessagingException, it is caught by existing handlers for that type.
 */
public final class SearchException extends MessagingException{

    public SearchException(String err) {
        super(err);
    }
}
