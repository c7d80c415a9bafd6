package fr.lorlerex.oceanotron.valueObject.metadata;

/**
 * The range (min, max) of a parameter's values: numbers, or dates for the time axis.
 */
public class ParameterRangeVO implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private Object minValue;
    private Object maxValue;

    public ParameterRangeVO() {
    }

    public ParameterRangeVO(Object minValue, Object maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public Object getMinValue() {
        return minValue;
    }

    public void setMinValue(Object minValue) {
        this.minValue = minValue;
    }

    public Object getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(Object maxValue) {
        this.maxValue = maxValue;
    }
}
