/*
 * Test helper that drains a session's chain. It calls getNextFeatureFromChainProcess repeatedly
 * and gathers each response's feature until a response reports COMPLETED; that final response is
 * not added. The session must already be initialised with a query and a dataset.
 */
package fr.lorlerex.oceanotron;

import java.util.ArrayList;
import java.util.List;

import fr.lorlerex.oceanotron.manager.SessionManager;
import fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.Status;

/** Test support: the features of an initialised chain, pulled until the stream is COMPLETED. */
public final class Features {

    private Features() {
    }

    /**
     * Because of erasure the cast is unchecked, so a wrong T fails only later, where an element is
     * used as T.
     */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractFeature> List<T> collect(SessionManager sessionManager) throws Exception {
        List<T> features = new ArrayList<T>();
        FeatureResponseVO response;
        // Any status other than COMPLETED, WAITING included, adds the response's feature.
        while ((response = sessionManager.getNextFeatureFromChainProcess()).getStatus() != Status.COMPLETED) {
            features.add((T) response.getFeature());
        }
        return features;
    }
}
