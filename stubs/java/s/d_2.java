// Stand-in for a ConstraintLayout solver goal row (ConstraintLayout solver, not on the classpath): the owner of a printed goal variable.
package s;

public class d_2 {
}
