/*
 * Declares an empty public class that has no fields, methods or behavior.
 */
package obvaza.aed.midp;

public class Placeholder {

}
