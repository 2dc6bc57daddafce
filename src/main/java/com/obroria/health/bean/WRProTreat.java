/*
 * Holds only enums: question kinds, item states, finished states and a two-value reject type.
 */
package com.obroria.health.bean;

public class WRProTreat {
    public enum QuestionType {
        SingleSelection, MultiSelection, Value
    }

    public enum ItemState {
        Disable, Common, Comming
    }

    public enum FinishedState {
        Finished, UnFinish
    }

    public enum QuestionRejectType {
        None, YES
    }
}
