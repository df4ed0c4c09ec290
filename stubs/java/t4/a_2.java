// Stand-in for the OneDrive SDK logger (OneDrive SDK, not served): nothing is logged.
package t4;

public class a_2 {
}
