package search;

import java.io.Serializable;

import javax.mail.Message;

/**
 * Changing serialVersionUID makes previously serialized terms fail to deserialize.
 */
public abstract class SearchTerm implements Serializable {
    private static final long serialVersionUID = -6652358452205992789L;

    /**
     * Declares no checked exception, so implementations must handle failures themselves, as
     * FlagTerm does.
     */
    public abstract boolean match(Message msg);
}
