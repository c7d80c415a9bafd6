package fr.lorlerex.oceanotron.valueObject.ocsml;

/**
 * State of a unit's answer: a feature is given (OK), more input is needed (WAITING), or the stream has ended
 * (COMPLETED).
 */
public enum Status {
    OK, WAITING, COMPLETED
}
