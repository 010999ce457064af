/*
 * Loads a metadata manifest from META-INF/metadata.json on the classpath and turns the
 * common-query and viewer paths it lists into resource URLs. The manifest lives in a static field
 * that is filled on the first successful load and reused afterwards. A failed or missing load
 * leaves it null, so each later call tries again and the list methods return empty lists.
 */
package oracle.dbtools.sdw;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.xml.MetadataManifest;

public class SDWXMLCommonResources {

	protected final Map<String, Object> documents = new TreeMap<String, Object>();
	protected static MetadataManifest manifest = null;

	public static MetadataManifest getMetadataManifest() {
		if (manifest == null) {
			ClassLoader cl = SDWXMLCommonResources.class.getClassLoader();
			return getMetadataManifest(cl);
		} else
			return manifest;
	}

	/**
	 * Once the manifest is cached, the given class loader is not consulted at all.
	 */
	public static MetadataManifest getMetadataManifest(ClassLoader cl) {
		if (manifest == null) {
			URL metadata = cl.getResource("META-INF/metadata.json");
			if (metadata != null) {
				try (InputStream in = metadata.openStream()) {
					manifest = MetadataManifest.createManifest(in);
				} catch (Throwable e) {
					e.printStackTrace();
				}

			}
		}
		return manifest;
	}

	public static List<URL> getDBCommonCommonQueriesFileList() {
		ClassLoader cl = SDWXMLCommonResources.class.getClassLoader();
		MetadataManifest manifest = getMetadataManifest(cl);
		List<URL> fileList = new ArrayList<URL>();
		if (manifest != null) {
			for (String path : manifest.commonQueries()) {
				// Paths the class loader can't resolve are skipped rather than added as null.
				URL descFile = cl.getResource(path);
				if (descFile != null) {
					fileList.add(descFile);
				}
			}
		}
		return fileList;
	}

	public static List<URL> getDBCommonViewersFileList() {
		ClassLoader cl = SDWXMLCommonResources.class.getClassLoader();
		List<URL> fileList = new ArrayList<URL>();
		MetadataManifest manifest = getMetadataManifest(cl);
		if (manifest != null) {
			for (String path : manifest.viewers()) {
				URL descFile = cl.getResource(path);
				if (descFile != null) {
					fileList.add(descFile);
				}
			}
		}
		return fileList;
	}
}
