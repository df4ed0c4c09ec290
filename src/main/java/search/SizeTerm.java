package search;

/**
 * Abstract term directly under SearchTerm. It adds no members.
 */
public abstract class SizeTerm extends SearchTerm {
}
