package fr.lorlerex.oceanotron.business.transformationBusiness;

import fr.lorlerex.oceanotron.Features;
import fr.lorlerex.oceanotron.Main;
import fr.lorlerex.oceanotron.ServiceLocator;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessArgo.ArgoTestFiles;
import fr.lorlerex.oceanotron.manager.SessionManager;
import fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;
import fr.lorlerex.oceanotron.valueObject.query.Operator;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test support for the transformation units: writes a configuration into a folder and starts as Main does, then
 * runs queries through the chain. The Argo input is ArgoTestFiles' two-profile file (PRES 5/50/100 and 5/60 dbar).
 */
public final class Chain {

    public SessionManager sessionManager;

    /** Writes the Argo profiles into the folder and returns a dataset block reading them through the given units. */
    public static String argo(File dir, String datasetId, String... unitRefs) throws Exception {
        File nc = new File(dir, "argo.nc");
        if (!nc.exists()) {
            ArgoTestFiles.writeProfiles(nc);
        }
        StringBuilder xml = new StringBuilder("<dataset id=\"" + datasetId + "\" type=\"TRANSFORMED\" bean=\"ArgoNetCDFToProfile\">"
                + "<parameter name=\"FILE_NAME\" value=\"" + nc.getPath() + "\"/>");
        for (String ref : unitRefs) {
            xml.append("<useTransformationUnit ref=\"" + ref + "\"/>");
        }
        return xml + "</dataset>";
    }

    /** Writes oceanotron-config.xml (with the Argo properties) into dir/conf and starts. */
    public static void start(File dir, String... blocks) throws Exception {
        File conf = new File(dir, "conf");
        conf.mkdirs();
        List<String> lines = new ArrayList<String>(Arrays.asList("<oceanotron-config>",
                "<property name=\"ArgoNetCDFToProfile.thesaurus\" value=\"argo\"/>",
                "<property name=\"ArgoNetCDFToProfile.phenomenonAuthority\" value=\"argo\"/>",
                "<property name=\"ArgoNetCDFToProfile.qualityProtocol\" value=\"argo\"/>"));
        lines.addAll(Arrays.asList(blocks));
        lines.add("</oceanotron-config>");
        Files.write(new File(conf, "oceanotron-config.xml").toPath(), lines);
        Main.start(conf.getPath());
    }

    public static QueryVO query() {
        return new QueryVO(new ArrayList<String>(), new ArrayList<String>(), new ArrayList<CriteriaSetVO>(),
                new ArrayList<CriteriaSetVO>());
    }

    public static CriteriaSetVO criteria(String name, Operator op, Object value) {
        return new CriteriaSetVO(null, name, op, value);
    }

    /** Runs the query on the dataset and returns every feature of the stream. */
    public List<AbstractFeature> run(String datasetId, QueryVO query) throws Exception {
        sessionManager = ServiceLocator.instance().getSessionManager();
        sessionManager.init(query, datasetId);
        return Features.collect(sessionManager);
    }
}
