/*
 * Parses XML schemas with XSOM, resolving referenced documents through a mandant's XML catalog,
 * and caches each result for the application under its file name. parseCurrentSchema takes the
 * mandant from the session's user and the file name from the session attribute under
 * SCHEMA_FILENAME_KEY. The cached lookup fetches the catalog from the file repository only when it
 * has to parse.
 */
package ch.admin.smclient.schema;

import ch.admin.smclient.model.User;
import ch.admin.smclient.service.FileRepository;

import com.sun.xml.xsom.XSSchemaSet;
import com.sun.xml.xsom.parser.XSOMParser;
import com.sun.xml.xsom.util.DomAnnotationParserFactory;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.xml.resolver.CatalogManager;
import org.apache.xml.resolver.tools.CatalogResolver;
import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Create;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.contexts.Contexts;
import org.xml.sax.SAXException;

@Name("schemaParser")
@Scope(ScopeType.APPLICATION)
@AutoCreate
public class SchemaParser {
	public static final String SCHEMA_FILENAME_KEY = "schemaFileName";
	
	private Map<String,XSSchemaSet> parsedSchemas = Collections.synchronizedMap(new HashMap<String,XSSchemaSet>());
	
	@Create
	public void initProperties(){
		// This is a system property, so the setting holds for the whole JVM.
		System.setProperty("xml.catalog.ignoreMissing","true");
	}
	
	public XSSchemaSet parseSchema(String fileName, File catalog) throws IOException, SAXException {
		XSOMParser reader = new XSOMParser();
		reader.setAnnotationParser(new DomAnnotationParserFactory());
		// A manager of this catalog alone, so that parses of other mandants at the same time keep
		// their own catalogs.
		CatalogManager catalogManager = FileRepository.catalogManager(catalog);
		reader.setEntityResolver(new CatalogResolver(catalogManager));
	        // fileName must be a URL string; a plain path raises MalformedURLException.
	        URL schemaLocation = new URL(fileName);
	        reader.parse(schemaLocation.openStream());
	        
	        return reader.getResult();

	}
	
	File getCatalogFile(String sedexId) throws IOException{
		FileRepository repo = (FileRepository)Component.getInstance("fileRepository");
		return repo.getCatalogWithPublicReferences(sedexId);
	}
	
	public XSSchemaSet parseSchema(final String sedexId, String fileName){
		// The cache key is the file name alone, so a name parsed for one mandant is returned to
		// others without reading their catalog.
		XSSchemaSet schema = parsedSchemas.get(fileName);
		if(schema==null){
			try {
				schema = parseSchema(fileName, getCatalogFile(sedexId));
			} catch (Exception e) {
				// Failures are wrapped as unchecked and nothing is cached, so a later call parses
				// again.
				throw new RuntimeException(e);
			}
			parsedSchemas.put(fileName,schema);
		}
		return schema;
	}

	public XSSchemaSet parseCurrentSchema(){
		User user	 = (User)Component.getInstance("user");
		String fileName = (String)Contexts.getSessionContext().get(SCHEMA_FILENAME_KEY);
		return parseSchema(user.getMandantSedexId(),fileName);
	}

	public static SchemaParser instance(){
		return (SchemaParser)Component.getInstance(SchemaParser.class, ScopeType.APPLICATION);
	}

}
