package search;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * With expectSet, every given flag must be present. Otherwise, none of them may be present.
 */
public final class FlagTerm extends SearchTerm{

    public final Flags flags;
    public final boolean expectSet;

    public FlagTerm(Flags flags, boolean expectSet) {
        this.flags = flags;
        this.expectSet = expectSet;
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof FlagTerm)) {
            return false;
        }
        FlagTerm ft = (FlagTerm) o;
        if (ft.expectSet != expectSet || !ft.flags.equals(flags)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Complementing the hash keeps set and clear terms with equal flags apart, consistent with
        // equals comparing expectSet.
        return expectSet ? flags.hashCode() : ~flags.hashCode();
    }

    @Override
    public final boolean match(Message msg) {
        Flags msgFlags;
        try {
            msgFlags = msg.getFlags();
        } catch (MessagingException ex) {
            // Any failure while reading the message's flags counts as no match rather than an
            // error.
            return false;
        } catch (RuntimeException ex) {
            return false;
        }
        try {
            if (expectSet) {
                return msgFlags.contains(flags);
            }
            // None of the given flags may be set on the message.
            Flags.Flag[] sf = flags.getSystemFlags();
            for (int i = 0; i < sf.length; i++) {
                if (msgFlags.contains(sf[i])) {
                    return false;
                }
            }
            String[] uf = flags.getUserFlags();
            for (int i = 0; i < uf.length; i++) {
                if (msgFlags.contains(uf[i])) {
                    return false;
                }
            }
            return true;
        } catch (RuntimeException ex) {
            return false;
        }
    }
}
