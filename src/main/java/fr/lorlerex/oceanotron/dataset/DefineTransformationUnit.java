package fr.lorlerex.oceanotron.dataset;

import java.util.Map;

/**
 * A transformation unit of the configuration: its id, its bean name and its parameters.
 */
public class DefineTransformationUnit {

    private final String id;
    private final String bean;
    private final Map<String, String> parameters;

    public DefineTransformationUnit(String id, String bean, Map<String, String> parameters) {
        this.id = id;
        this.bean = bean;
        this.parameters = parameters;
    }

    public String getId() {
        return id;
    }

    public String getBean() {
        return bean;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }
}
