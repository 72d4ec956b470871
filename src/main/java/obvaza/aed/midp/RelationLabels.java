/*
 * Holds one static display label per lexical relation, shared by all code in the package. The
 * fields start as null and receive their text only when something assigns them, as the
 * DefaultRelationLabels constructor does.
 */
package obvaza.aed.midp;

public class RelationLabels {

    public static String antonym;
    public static String hypernym;
    public static String hyponym;
    public static String memberHolonym;
    public static String substanceHolonym;
    public static String partHolonym;
    public static String memberMeronym;
    public static String substanceMeronym;
    public static String partMeronym;
    public static String attribute;
    public static String entailment;
    public static String cause;
    public static String alsoSee;
    public static String verbGroup;
    public static String similarTo;
    public static String participleOfVerb;
    public static String pertainym;
    public static String derivedFromAdjective;

}
