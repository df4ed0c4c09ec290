package search;

import javax.mail.Message;

/**
 * Matches when any term matches. An empty terms array never matches, and a null array throws.
 */
public final class OrTerm extends SearchTerm {

    public SearchTerm[] terms;

    @Override
    public final boolean equals(Object obj) {

        SearchTerm[] l = terms;
        if (!(obj instanceof OrTerm)) {
            return false;
        }
        SearchTerm[] r = ((OrTerm) obj).terms;
        if (r.length != l.length) {
            return false;
        }

        for (int i = 0; i < l.length; i++) {
            // Order matters, so the same terms in a different order are unequal, although their
            // summed hashes coincide.
            if (!l[i].equals(r[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hash = 0;
        for (int i = 0; i < terms.length; i++) {
            hash += terms[i].hashCode();
        }
        return hash;
    }

    @Override
    public final boolean match(Message msg) {
        // Stops at the first matching term, so later terms are not evaluated.
        for (int i = 0; i < terms.length; i++) {
            if (terms[i].match(msg)) {
                return true;
            }
        }
        return false;
    }
}
