package fr.lorlerex.oceanotron.valueObject.query;

/**
 * One criterion of a query: "criteria name, operator, value", e.g. feature.record.TEMP.value &gt; 20.
 * The logic ("AND") tells how it joins the other criteria.
 */
public class CriteriaSetVO implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String logic;
    private String criteriaName;
    private Operator operator;
    private Object value;

    public CriteriaSetVO() {
    }

    public CriteriaSetVO(String logic, String criteriaName, Operator operator, Object value) {
        this.logic = logic;
        this.criteriaName = criteriaName;
        this.operator = operator;
        this.value = value;
    }

    /** Copies every field of the other criterion into this one (the value itself is shared). */
    public void copy(CriteriaSetVO other) {
        logic = other.logic;
        criteriaName = other.criteriaName;
        operator = other.operator;
        value = other.value;
    }

    public String getCriteriaName() {
        return criteriaName;
    }

    public void setCriteriaName(String criteriaName) {
        this.criteriaName = criteriaName;
    }

    public Operator getOperator() {
        return operator;
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
