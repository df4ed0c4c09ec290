package search;

/**
 * Base of HeaderTerm, BodyTerm, DateTerm and RecipientTerm. It declares nothing itself.
 */
public abstract class CompositeTerm extends SearchTerm {
}
