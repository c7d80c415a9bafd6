package fr.lorlerex.oceanotron.valueObject.query;

/**
 * Comparison operators of the query criteria, each with its SQL symbol.
 */
public enum Operator {
    EQUAL("="), NOT_EQUAL("<>"), GREATER(">"), GREATER_EQUAL(">="), LESS("<"), LESS_EQUAL("<=");

    private final String symbol;

    Operator(String symbol) {
        this.symbol = symbol;
    }

    /** The SQL symbol of the operator, e.g. "&gt;=" for GREATER_EQUAL. */
    public String getSYMBOL() {
        return symbol;
    }
}
