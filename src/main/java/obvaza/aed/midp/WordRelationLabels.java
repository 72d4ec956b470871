/*
 * Supplies display names for every relation field inherited from RelationLabels.
 */
package obvaza.aed.midp;

public class WordRelationLabels extends RelationLabels
{
    /**
     * Each assignment sets one relation's label, for example Opposites for antonym and More
     * General for hypernym, replacing whatever RelationLabels set.
     */
    public WordRelationLabels()
    {
        antonym = "Opposites";
        hypernym = "More General";
        hyponym = "More Specific";
        memberHolonym = "Member of";
        substanceHolonym = "Substance of";
        partHolonym = "Part of";
        memberMeronym = "Members";
        substanceMeronym = "Substances";
        partMeronym = "Parts";
        attribute = "Attribute";
        entailment = "Entailment";
        cause = "Cause";
        alsoSee = "Also See";
        verbGroup = "Verb Group";
        similarTo = "Similar to";
        participleOfVerb = "Participle of Verb";
        pertainym = "Connected with";
        derivedFromAdjective = "Derived from Adjective";
    }
}
