package search;

/**
 * Abstract composite term. It adds no members.
 */
public abstract class BodyTerm extends CompositeTerm {
}
