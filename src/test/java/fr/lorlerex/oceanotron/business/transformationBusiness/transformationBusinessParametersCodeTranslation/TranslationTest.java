/*
 * Tests the unit that maps parameter codes to standard names through a SKOS thesaurus: query
 * criteria are renamed inward, and features and metadata outward. The set-up starts three units,
 * one with a working thesaurus, one with a missing file and one with no file, each behind its own
 * Argo dataset, and it records the missing-file failure first. The tests then check names in and
 * out, check that only the parameter token of a criteria name is renamed, and check the error for
 * a missing RDF_FILE.
 */
package fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessParametersCodeTranslation;

import static fr.lorlerex.oceanotron.business.transformationBusiness.Chain.criteria;
import static fr.lorlerex.oceanotron.business.transformationBusiness.Chain.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import fr.lorlerex.oceanotron.business.transformationBusiness.Chain;
import fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature;
import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.query.Operator;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Translation from the start over the Argo profiles, with a small SKOS thesaurus written here. */
public class TranslationTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Path of the thesaurus written in start(); the test that builds the unit by hand reuses it.
     */
    private static File rdf;

    /** The message of a first query on a missing thesaurus file, run before any other reads the thesaurus. */
    private static String badFileMessage;

    /**
     * JUnit creates a new test instance for each test method, so each test gets its own Chain.
     */
    private final Chain chain = new Chain();

    @BeforeClass
    public static void start() throws Exception {
        rdf = folder.newFile("thesaurus.rdf");
        // TEMP and DOXY are exact matches and PSAL is a broad match. DOXY maps to the standard
        // name value, which is also the last token of every criteria name, so it checks that the
        // rename stays on the parameter token.
        Files.write(rdf.toPath(), Arrays.asList("<?xml version=\"1.0\"?>",
                "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:skos=\"http://www.w3.org/2004/02/skos/core#\">",
                "<rdf:Description rdf:about=\"http://example.org/argo/TEMP\"><skos:exactMatch rdf:resource=\"http://example.org/cf/sea_water_temperature\"/></rdf:Description>",
                "<rdf:Description rdf:about=\"http://example.org/argo/PSAL\"><skos:broadMatch rdf:resource=\"http://example.org/cf/sea_water_salinity\"/></rdf:Description>",
                "<rdf:Description rdf:about=\"http://example.org/argo/DOXY\"><skos:exactMatch rdf:resource=\"http://example.org/cf/value\"/></rdf:Description>",
                "</rdf:RDF>"));
        String unit = "<transformationUnit id=\"%s\" bean=\"Translation\">%s</transformationUnit>";
        Chain.start(folder.getRoot(),
                String.format(unit, "translate", "<parameter name=\"RDF_FILE\" value=\"" + rdf.getPath() + "\"/><parameter name=\"THESAURUS\" value=\"CF\"/>"),
                String.format(unit, "badFile", "<parameter name=\"RDF_FILE\" value=\"" + new File(folder.getRoot(), "none.rdf") + "\"/>"),
                String.format(unit, "noFile", ""),
                Chain.argo(folder.getRoot(), "argoStd", "translate"),
                Chain.argo(folder.getRoot(), "argoBadFile", "badFile"),
                Chain.argo(folder.getRoot(), "argoNoFile", "noFile"));
        badFileMessage = failure("argoBadFile", query());
    }

    /**
     * fail() throws an AssertionError, which is an Error and is not caught by catch (Exception); a
     * run that succeeds therefore fails the test instead of returning a message. The return null
     * after it is there only for the compiler.
     */
    private static String failure(String datasetId, QueryVO query) {
        try {
            new Chain().run(datasetId, query);
            fail();
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /** A value criterion on a standard name reaches the storage as TEMP; features and metadata come out in standard names. */
    @Test
    public void standardNamesInAndOut() throws Exception {
        // the failed open came first: later calls must still read the thesaurus
        assertEquals("Error while opening the translation file " + new File(folder.getRoot(), "none.rdf") + ".", badFileMessage);

        QueryVO query = query();
        // Temperature below 11.0 keeps one of the two profiles, and the run rewrites the criteria
        // name inside the caller's query object, as the next assertion shows.
        query.getValuesMeasuresCriteria().add(criteria("feature.record.sea_water_temperature.value", Operator.LESS, 11.0));
        List<AbstractFeature> features = chain.run("argoStd", query);
        assertEquals("feature.record.TEMP.value", query.getValuesMeasuresCriteria().get(0).getCriteriaName());
        assertEquals(1, features.size());
        // The TreeSet sorts the keys so the check does not depend on map order; PSAL comes out as
        // sea_water_salinity through its broad match.
        assertEquals("[sea_water_salinity, sea_water_temperature]", new TreeSet<String>(features.get(0).getRecordVOs().keySet()).toString());
        DataSetFeatureCollectionMetadataVO metadata = chain.sessionManager.getDataSetMetadata();
        assertEquals("CF", metadata.getThesaurus());
        assertEquals("[sea_water_salinity, sea_water_temperature, z]", new TreeSet<String>(metadata.getRecordMetadatas().keySet()).toString());
    }

    /** Only the parameter token is renamed, even when the standard name also occurs elsewhere in the criteria name. */
    @Test
    public void onlyTheParameterTokenIsRenamed() throws Exception {
        TranslationImpl translation = new TranslationImpl();
        translation.setParameters(Collections.singletonMap("RDF_FILE", rdf.getPath()));
        QueryVO query = query();
        // The third token, value, is the standard name of DOXY and is renamed; the trailing value
        // is left as it is, which gives feature.record.DOXY.value.
        query.getSelectedParametersCriteria().add("feature.record.value.value");
        assertEquals("[feature.record.DOXY.value]", translation.initQuery(query).getSelectedParametersCriteria().toString());
    }

    @Test
    public void missingRdfFile() {
        QueryVO query = query();
        query.getSelectedParametersCriteria().add("feature.record.sea_water_temperature.value");
        assertEquals("The mandatory parameter RDF_FILE is missing.", failure("argoNoFile", query));
    }
}
