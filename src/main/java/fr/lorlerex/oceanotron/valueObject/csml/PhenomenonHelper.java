package fr.lorlerex.oceanotron.valueObject.csml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Builds and merges phenomena: one phenomenon stays simple, several make a {@link CompositePhenomenon}.
 */
public class PhenomenonHelper {

    private PhenomenonHelper() {
    }

    /**
     * @return the only phenomenon of the map, or a composite of all of them (standard name to phenomenon)
     */
    public static Phenomenon createPhenomenon(Map<String, Phenomenon> phenomenons) {
        if (phenomenons.size() == 1) {
            return phenomenons.values().iterator().next();
        }
        return new CompositePhenomenon(phenomenons);
    }

    /**
     * Merges a phenomenon into another one. A composite gets it added (in place); a simple phenomenon of another
     * standard name gives a new composite of both; a null or same-named one is replaced by it.
     */
    public static Phenomenon updatePhenomenon(Phenomenon phenomenon, Phenomenon newPhenomenon) {
        if (phenomenon instanceof CompositePhenomenon) {
            ((CompositePhenomenon) phenomenon).addPhenomenon(newPhenomenon);
            return phenomenon;
        }
        if (phenomenon == null || Objects.equals(phenomenon.getStandardName(), newPhenomenon.getStandardName())) {
            return newPhenomenon;
        }
        return updatePhenomenon(phenomenon.getPhenomenonsAsMap(), newPhenomenon);
    }

    /**
     * @return the phenomenon made of the given ones (standard name to phenomenon, left unchanged) and the new one
     */
    public static Phenomenon updatePhenomenon(Map<String, Phenomenon> phenomenons, Phenomenon newPhenomenon) {
        Map<String, Phenomenon> map = new LinkedHashMap<String, Phenomenon>(phenomenons);
        map.put(newPhenomenon.getStandardName(), newPhenomenon);
        return createPhenomenon(map);
    }
}
