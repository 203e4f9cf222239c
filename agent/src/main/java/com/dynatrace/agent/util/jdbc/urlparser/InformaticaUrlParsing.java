package com.dynatrace.agent.util.jdbc.urlparser;

import com.dynatrace.agent.util.StringUtils;

import java.util.Arrays;
import java.util.List;

public final class InformaticaUrlParsing {
    public static final class Factory extends UrlParserFactory {
        @Override
        public void register(UrlParserRegistry registry) {
            registry.register("jdbc:informatica:db2:", new InformaticaUrlParser("jdbc:informatica:db2:", "DB2", Arrays.asList("databasename")));
            registry.register("jdbc:informatica:oracle:", new InformaticaUrlParser("jdbc:informatica:oracle:", "Oracle", Arrays.asList("servicename", "sid")));
        }
    }

    /*
		Informatica
		https://kb.informatica.com/proddocs/Documents/B2B/B2B_Exchange/B2B_Exchange_Administrator_Manual/page025.html
		https://vupdates.informatica.com/documents/MGTS/Reference_Guide_for_Edge_600-v10000.pdf
		DB2 		jdbc:informatica:db2: [//][serverhost][:port]/[DBname] property database must be used
		Oracle 		jdbc:informatica:oracle://[serverhost][:port]:SID for Oracle non-RAC database, the service name property 'servicename'
					jdbc:informatica:oracle://[RAC hosts]:SCAN[:Port]:ServiceName For Oracle RAC(Real Application Clusters) databases, 'sid' or 'servicename' property must be used
	 */
    private static class InformaticaUrlParser extends UrlParser {
        private final String prefix;
        private final String dbType;
        /**
         * Lower-case property names that hold the database name; they are compared with
         * lower-cased keys.
         */
        private final List<String> databasenameProperty;

        InformaticaUrlParser(String prefix, String dbType, List<String> databasenameProperty) {
            this.prefix = prefix;
            this.dbType = dbType;
            this.databasenameProperty = databasenameProperty;
        }

        @Override
        public void parse(final UrlParserResult result, String url, String lowerUrl) {
            result.dbType = dbType;
            // folowing could consist of similar looking addresses: RAC(Oracle)[RAC_addr1];[RAC_addr2]... or non-RAC[addr] separated by commas
            String addressSpec = Trimmer.init(url).removePrefixIgnoreCase(prefix).trimLeading('/').done();
            // Properties follow ';', not '?', in these URLs.
            UrlSplitter.splitUrl(result, addressSpec, "/", ";", UrlSplitter.UrlSplitPolicy.EXTRACT_ADDRESS_IF_NO_DB_SEP);
            UrlSplitter.getHostPort(result, result.address);
            // If several matching keys appear, for example both sid and servicename, the last one
            // in the URL wins.
            StringUtils.tokenizeKeyValuePairs(result.dbProps, ';', '=', new StringUtils.KeyValueTokenHandler() {
                @Override
                public void handle(String propertyName, String propertyValue) {
                    String lowerPropertyName = propertyName.toLowerCase();
                    if (databasenameProperty.contains(lowerPropertyName)) {
                        result.dbName = propertyValue;
                    }
                }
            });
        }
    }
}
