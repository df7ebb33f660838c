/*
 * Registers or updates plug-in JARs when told that a watched directory has changed. At creation,
 * init records the last-modified time of every plug-in the registry already holds, keyed by
 * absolute path; fileChanged then lists the directory's direct files and compares each JAR with
 * that record. Non-JAR files are only logged.
 */
package ch.admin.smclient.plugins;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Create;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Synchronized;
import org.jboss.seam.log.Log;

@Name("pluginListener")
@Scope(ScopeType.APPLICATION)
@AutoCreate
@Synchronized
public class PluginListener implements  IFileListener {
	@Logger Log log;
	
	private final transient List<SoftReference<File>> files = new ArrayList<SoftReference<File>>();

	@In
	PluginRegistry pluginRegistry;
	
	private final Map<String,Long> modifiedDateMap = new HashMap<String, Long>();
	
	@Create
	public void init(){
		Map<String, IPlugin> plugins =  pluginRegistry.getPlugins();
		for(Map.Entry<String,IPlugin> plugin: plugins.entrySet()){
			File pluginFile = plugin.getValue().getFile();
			modifiedDateMap.put(pluginFile.getAbsolutePath(), Long.valueOf(pluginFile.lastModified()));
		}
	}

	public void fileChanged(final File file) {
		log.info("Registering recently added plugins...");

		@SuppressWarnings("unchecked")
		Collection<File> fileList = FileUtils.listFiles(file, null, false);

		for (File fileElement : fileList) {		
			if(fileElement.isFile()){
				SoftReference<File> deployable = new SoftReference<File>(fileElement);

				if (files.indexOf(deployable) < 0) { // file is not added yet
					File deployableFile = deployable.get();

					if (deployableFile!= null  && deployableFile.getName().endsWith(".jar")) {
						// file is currently available and it is a JAR file
						try {
							// No recorded time means a new plug-in to register, a differing time
							// means an update by path, and an equal time does nothing. For
							// example, recorded 1000 and now 2000 leads to updatePlugin, after
							// which 2000 is stored.
							if(modifiedDateMap.get(deployableFile.getAbsolutePath())==null){		
								pluginRegistry.registerPlugin(deployableFile);
							}else if(modifiedDateMap.get(deployableFile.getAbsolutePath()).longValue()!=deployableFile.lastModified()){
								pluginRegistry.updatePlugin(deployableFile.getAbsolutePath());
							}
							// The time is stored only after the registry call succeeded, so a JAR
							// that failed is tried again on the next notification.
							modifiedDateMap.put(deployableFile.getAbsolutePath(), Long.valueOf(deployableFile.lastModified()));
						} catch (Exception e) {
							// jar cannot be loaded or deployed
							log.error("Error loading jar " + deployableFile.getName());
							if (log.isDebugEnabled()) {
								log.debug(e);
							}
						}
					} else {  // no jar file
						log.warn("deployed file " + fileElement.getName() + " is no jar file");
					}
				} // file is already added

			}

		}

	}

}
