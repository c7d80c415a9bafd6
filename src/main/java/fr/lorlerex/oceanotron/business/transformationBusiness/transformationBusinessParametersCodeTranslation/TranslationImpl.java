package fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessParametersCodeTranslation;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.SimpleSelector;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.util.FileManager;

import fr.lorlerex.oceanotron.MessagesBU;
import fr.lorlerex.oceanotron.business.transformationBusiness.BusinessTransformationException;
import fr.lorlerex.oceanotron.valueObject.csml.CompositePhenomenon;
import fr.lorlerex.oceanotron.valueObject.csml.Phenomenon;
import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.Status;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @see fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessParametersCodeTranslation.Translation
 */
public class TranslationImpl
    extends TranslationBase
{

    private static final long serialVersionUID = 1L;

    private static Log logger = LogFactory.getLog(TranslationImpl.class);

    private static final String THESAURUS_PARAMETER = "THESAURUS";
    
    private static final String RDF_FILE_PARAMETER = "RDF_FILE";
    
    private static final String EXACT_MATCH_ONLY_PARAMETER = "EXACT_MATCH_ONLY";
    
    /**
     * Shared by every instance and loaded only once. After the first load, the RDF_FILE parameter
     * of any instance is no longer read, and reload leaves the model in place.
     */
    private static Model model = null;

    /**
     * @see fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessParametersCodeTranslation.Translation#initQuery(fr.lorlerex.oceanotron.valueObject.query.QueryVO)
     */
    @Override
    protected QueryVO handleInitQuery(QueryVO simpleQuery) throws Exception
    {

        // A null query is rejected here, before any criteria list is touched.
        if (simpleQuery == null) {
            throw new BusinessTransformationException(MessagesBU.getString("TranslationImpl.nullQuery"));
        }

        // translates the names of the criterias on values & measures
        List<CriteriaSetVO> criterias = simpleQuery.getValuesMeasuresCriteria();

        // Criterion names are dot-separated, and the parameter is the third token. For
        // "a.b.TEMP.c" the lookup uses "TEMP". Names with fewer than three tokens look up the
        // empty string.
        for (CriteriaSetVO criteria : criterias) {
            String oldName = criteria.getCriteriaName();

            // splits the name
            String[] oldTokens = oldName.split("\\.");
            // retrieves the parameter name
            String oldParam = (oldTokens.length > 2 ? oldTokens[2] : "");

            // deduces the new parameter name
            String newParam = translateFromStandardName(oldParam);

            if (newParam != null) {
                // only the third token is replaced
                oldTokens[2] = newParam;
                String newName = String.join(".", oldTokens);

                if (logger.isDebugEnabled()) {
                    logger.debug("Traduction du nom du critère : " + oldName + " -> " + newName);
                }

                criteria.setCriteriaName(newName);
            }
        }

        // translates the names of the selected criterias
        List<String> projectedCriterias = simpleQuery.getSelectedParametersCriteria();

        // Indexed loop so each translated name can be written back in place with set(i); the list
        // must therefore support set.
        for (int i = 0; i < projectedCriterias.size(); i++) {
            String oldName = projectedCriterias.get(i);

            // splits the name
            String[] oldTokens = oldName.split("\\.");
            // retrieves the parameter name
            String oldParam = (oldTokens.length > 2 ? oldTokens[2] : "");

            // deduces the new parameter name
            String newParam = translateFromStandardName(oldParam);

            if (newParam != null) {
                oldTokens[2] = newParam;
                String newName = String.join(".", oldTokens);

                if (logger.isDebugEnabled()) {
                    logger.debug("Traduction du nom du critère : " + oldName + " -> " + newName);
                }
                // A name without exactly one match is left as it was.
                projectedCriterias.set(i, newName);
            }
        }

        return simpleQuery;
    }
    
    /**
     * Does nothing, so the cached model is never reloaded.
     */
    public void reload(boolean firstLaunch) {
    	// Do nothing
    }

    /**
     * @see fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessParametersCodeTranslation.Translation#getDataSetFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO)
     */
    @Override
    protected DataSetFeatureCollectionMetadataVO handleGetDataSetFeaturesCollectionMetadatas(DataSetFeatureCollectionMetadataVO dataSetMetadata)
            throws Exception
    {
        // Metadata describing zero features is returned untranslated and without a thesaurus.
        if (dataSetMetadata.getNumberOfFeatures() != 0) {

            // translates the stuff
            dataSetMetadata.setThesaurus(this.getThesaurus());
            translateMapKeysToStandardName(dataSetMetadata.getOceanicParameterRanges());
            translateMapKeysToStandardName(dataSetMetadata.getRecordMetadatas());
            translatePhenomenonsToStandardName(dataSetMetadata.getPhenomenons());

            // TODO : distribution, data steward
        }

        return dataSetMetadata;
    }

    /**
     * @see fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessParametersCodeTranslation.Translation#getSubsettedFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO)
     */
    @Override
    protected SubsettedFeatureCollectionMetadataVO handleGetSubsettedFeaturesCollectionMetadatas(SubsettedFeatureCollectionMetadataVO subsettedMetadata)
            throws Exception
    {
        // translates the stuff
        subsettedMetadata.setThesaurus(this.getThesaurus());
        translateMapKeysToStandardName(subsettedMetadata.getOceanicParameterRanges());
        translatePhenomenonsToStandardName(subsettedMetadata.getPhenomenons());
        // TODO data stewards ?

        return subsettedMetadata;
    }

    /**
     * @see fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessParametersCodeTranslation.Translation#getNextFeatureFromBusinessUnit(java.util.Map,
     *      fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO)
     */
    @Override
    protected FeatureResponseVO handleGetNextFeatureFromBusinessUnit(Map parameters, FeatureResponseVO featureResponse)
            throws Exception
    {

        // if no data is available yet, waits
        if (featureResponse.getFeature() == null) {
            // Returns a fresh WAITING response carrying no feature, not the response passed in.
            return new FeatureResponseVO(Status.WAITING, null);
        } 
        
        // else translate things

        translateMapKeysToStandardName(featureResponse.getFeature().getRecordVOs());
        // Record keys are renamed before the phenomenon, so both use the same translation.
        translatePhenomenonsToStandardName(featureResponse.getFeature().getPhenomenon());

        // OK is set only after translation succeeded; a BusinessTransformationException from a
        // collision leaves the status unset.
        featureResponse.setStatus(Status.OK);
        return featureResponse;
    }

    /**
     * Renames the phenomenons of a Map, to homogenize the data
     * 
     * @param map Any Map having phenomenons as key (like Regions or Records)
     * @throws BusinessTransformationException
     */
    private void translateMapKeysToStandardName(Map map) throws BusinessTransformationException {
        // Keys are copied first so the map can be modified while iterating without a
        // ConcurrentModificationException.
        final Set<String> standardNames = new HashSet<String>(map.keySet());
        for (String standardName : standardNames) {
            String newName = translateToStandardName(standardName);
            if (newName != null) {

                if (logger.isDebugEnabled()) {
                    logger.debug("Traduction du nom de phenomenon : " + standardName + " -> " + newName);
                }

                // A rename never overwrites an existing entry. On a collision the method throws,
                // keeping the renames already done and skipping the remaining keys.
                if (!map.containsKey(newName)) {
                    map.put(newName, map.remove(standardName));
                } else {
                    throw new BusinessTransformationException(MessagesBU.getString("TranslationImpl.existingPhenomenon",
                            standardName, newName));
                }
            }
        }
    }

    /**
     * Renames the phenomenon(s)'s name of a Phenomenon (can be simple or composite), to homogenize the data
     * 
     * @param phenomenon The phenomenon to be renamed.
     * @throws BusinessTransformationException
     */
    private void translatePhenomenonsToStandardName(Phenomenon phenomenon) throws BusinessTransformationException {

        // TODO that's not the phenomenon which should be translated,
        // but its standard name

        if (phenomenon instanceof CompositePhenomenon) {

            // Keys are renamed first. Each component's own standard name is then translated
            // separately, so a key and a standard name can end up different.
            Map<String, Phenomenon> phenomenons = ((CompositePhenomenon) phenomenon).getPhenomenonsAsMap();
            // y'a moyen de faire plus court...
            translateMapKeysToStandardName(phenomenons);

            // renomme les phénomènes composants
            for (String standardName : phenomenons.keySet()) {
                Phenomenon pheno = phenomenons.get(standardName);
                String newName = translateToStandardName(pheno.getStandardName());
                if (newName != null) {
                    pheno.setStandardName(newName);
                }
            }

        } else if (phenomenon instanceof Phenomenon) {
            // instanceof is false for null, so a null phenomenon is ignored rather than failing.
            String newName = translateToStandardName(phenomenon.getStandardName());
            if (newName != null) {
                phenomenon.setStandardName(newName);
            }
        }
    }

    /**
     * Gets the matching standard name for a phenomenon (parameter), using an RDF file
     * 
     * @param name the phenomenon to be scope synchronized.
     * @return The matching name in the desired scope
     * @throws BusinessTransformationException
     */
    protected String translateToStandardName(String name) throws BusinessTransformationException {

        // loads the RDF model, so we can verify that the given name matches with an RDT1 parameter Standard Name
        Model model = loadModel(getRDFFile());

        // finds the translation for this name
        final Property exactMatch = model.createProperty(model.getNsPrefixURI("skos"), "exactMatch");
        // Both property URIs come from the "skos" prefix, which must be declared in the RDF file.
        final Property broadMatch = model.createProperty(model.getNsPrefixURI("skos"), "broadMatch");

        // builds a pattern to find out the triplets targeting the given
        // name
        Statement stmt = null;

        // Scans every statement of the model. A match needs the subject's local name to equal the
        // name and the predicate to be exactMatch, or also broadMatch unless EXACT_MATCH_ONLY is
        // set.
        StmtIterator iter = model.listStatements(new SimpleSelector(null, null, (RDFNode) null) {
            @Override
            public boolean selects(Statement s)
            {
                Boolean nameCond = name.equals(s.getSubject().getLocalName());
                Boolean exactCond = exactMatch.equals(s.getPredicate());
                Boolean broadCond = broadMatch.equals(s.getPredicate());

                // Read from the parameters again for every statement tested.
                if (TranslationImpl.this.isExactMatchOnly()) {
                    return (nameCond && exactCond);
                } else {
                    return (nameCond && (exactCond || broadCond));
                }
            }
        });
        // Exactly one matching statement is required. No match or several matches both log a
        // warning and return null, which callers treat as "keep the name".
        if (iter.hasNext()) {
            stmt = iter.nextStatement();
        }
        if (stmt == null) {
            if (logger.isWarnEnabled()) {
                logger.warn(MessagesBU.getString("TranslationImpl.noTranslationFound", name, isExactMatchOnly()));
            }
            return null;
        } else if (iter.hasNext()) {
            if (logger.isWarnEnabled()) {
                logger.warn(MessagesBU.getString("TranslationImpl.severalTranslationFound", name, isExactMatchOnly()));
            }
            return null;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Translation using statement: " + stmt);
        }
        // The object is cast to Resource; a statement with a literal object would throw
        // ClassCastException here.
        return ((Resource) stmt.getObject()).getLocalName();
    }

    /**
     * Gets the names of a phenomenon (parameter), from its Standard Name,using an RDF file
     * 
     * @param name the phenomenon to be scope unsynchronized.
     * @return The corresponding name in the desired scope
     * @throws BusinessTransformationException
     */
    protected String translateFromStandardName(String name) throws BusinessTransformationException {

        // loads the RDF model, so we can verify that the given name matches
        // with an RDT1 parameter Standard Name
        Model model = loadModel(this.getRDFFile());

        // finds the translation for this name
        final Property exactMatch = model.createProperty(model.getNsPrefixURI("skos"), "exactMatch");
        final Property broadMatch = model.createProperty(model.getNsPrefixURI("skos"), "broadMatch");

        // builds a pattern to find out the triplets targeting the given
        // name
        Statement stmt = null;
        // Reverse of translateToStandardName: matches on the object's local name and returns the
        // subject's.
        StmtIterator iter = model.listStatements(new SimpleSelector(null, null, (RDFNode) null) {
            @Override
            public boolean selects(Statement s)
            {
                // isResource is checked first, because literal objects have no local name.
                Boolean nameCond = (s.getObject().isResource() && name.equals(((Resource) s.getObject()).getLocalName()));
                Boolean exactCond = exactMatch.equals(s.getPredicate());
                Boolean broadCond = broadMatch.equals(s.getPredicate());

                if (TranslationImpl.this.isExactMatchOnly()) {
                    return (nameCond && exactCond);
                } else {
                    return (nameCond && (exactCond || broadCond));
                }
            }
        });
        if (iter.hasNext()) {
            stmt = iter.nextStatement();
        }
        if (stmt == null) {
            if (logger.isWarnEnabled()) {
                logger.warn(MessagesBU.getString("TranslationImpl.noTranslationFound", name, isExactMatchOnly()));
            }
            return null;
        } else if (iter.hasNext()) {
            if (logger.isWarnEnabled()) {
                logger.warn(MessagesBU.getString("TranslationImpl.severalTranslationFound", name, isExactMatchOnly()));
            }
            return null;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Translation using statement: " + stmt);
        }
        return (stmt.getSubject()).getLocalName();
    }

    /**
     * Loads the RDF model.
     * 
     * @param filename the RDF file to read
     * @return the loaded model, shared once read
     * @throws BusinessTransformationException
     */
    private Model loadModel(String filename) throws BusinessTransformationException {
        // Once loaded, the cached model is returned whatever filename is passed.
        if (model != null) {
            return model;
        }
        // The model is kept only once the file is opened and read.
        Model newModel = ModelFactory.createDefaultModel();

        // use the FileManager to find the input file
        InputStream in = FileManager.get().open(filename);
        if (in == null) {
            throw new BusinessTransformationException(MessagesBU.getString("TranslationImpl.errorOpeningTranslationFile", filename));
        }
        // read the RDF/XML file
        try {
            model = newModel.read(in, null);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                logger.warn("Unable to close " + filename, e);
            }
        }
        return model;
    }

    private String getThesaurus() {
        // A missing thesaurus is not an error: it yields "" and logs a warning.
        if (this.getParameters() == null || this.getParameters().get(THESAURUS_PARAMETER) == null) {
            if (logger.isWarnEnabled()) {
                logger.warn(MessagesBU.getString("TranslationImpl.noParameter", THESAURUS_PARAMETER));
            }
            return "";
        }
        return this.getParameters().get(THESAURUS_PARAMETER);
    }

    /**
     * Without parameters, or without the entry, the answer is false. parseBoolean gives true only
     * for "true", in any case.
     */
    private Boolean isExactMatchOnly() {
        if (this.getParameters() == null) {
            return false;
        }
        return Boolean.parseBoolean(this.getParameters().get(EXACT_MATCH_ONLY_PARAMETER));
    }

    private String getRDFFile() throws BusinessTransformationException {
        // RDF_FILE is mandatory; every translation lookup fails without it.
        if (this.getParameters() == null || this.getParameters().get(RDF_FILE_PARAMETER) == null) {
            throw new BusinessTransformationException(MessagesBU.getString("TranslationImpl.noParameter", RDF_FILE_PARAMETER));
        }
        return this.getParameters().get(RDF_FILE_PARAMETER);
    }

}
