package ch.admin.smclient.plugins;

import java.io.File;
import java.util.Map;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("pluginRegistry")
@Scope(ScopeType.APPLICATION)
@AutoCreate
public class PluginRegistry {

	public Map<String, IPlugin> getPlugins() {
		throw new UnsupportedOperationException("issue 13");
	}

	public void registerPlugin(File jar) throws Exception {
		throw new UnsupportedOperationException("issue 13");
	}

	public void updatePlugin(String path) throws Exception {
		throw new UnsupportedOperationException("issue 13");
	}
}
