/*
 * Fills the shared static label strings of RelationLabels with English display names for each
 * lexical relation. Because the fields are static, constructing one instance sets them for every
 * reader, and a later construction overwrites them again.
 */
package obvaza.aed.midp;

public class DefaultRelationLabels extends RelationLabels {

    public DefaultRelationLabels() {

        antonym = "Antonym";
        hypernym = "Hypernym";
        hyponym = "Hyponym";
        memberHolonym = "Member Holonym";
        substanceHolonym = "Substance Holonym";
        partHolonym = "Part Holonym";
        memberMeronym = "Member Meronym";
        substanceMeronym = "Substance Meronym";
        partMeronym = "Part Meronym";
        attribute = "Attribute";
        entailment = "Entailment";
        cause = "Cause";
        alsoSee = "Also See";
        verbGroup = "Verb Group";
        similarTo = "Similar to";
        participleOfVerb = "Participle of Verb";
        pertainym = "Pertainym";
        derivedFromAdjective = "Derived from Adjective";

    }

}
