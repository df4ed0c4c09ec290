package search;

/**
 * Abstract term with no members of its own. Subclasses supply match.
 */
public abstract class ComparisonTerm extends SearchTerm {
}
