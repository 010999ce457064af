package oracle.dbtools.sdw.installer;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.XPaths;
import oracle.dbtools.installer.InstallerMessages;
import oracle.dbtools.installer.ScriptXML;
import oracle.dbtools.installer.Scripts;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a list of scripts from an XML resource under a folder and turns each script element into
 * an entry for the Runner.
 */
public class SDWScriptXML
{

	private static final String INSTALLXMLFILE = "install.xml";
	private final String scriptXMLFile;
	private final ClassLoaderResources resources;
	private final Map<String, String> params;
	private final String teamFolder;
	private final String scriptType;


	public static final String FILEPATH = "filePath";

	/**
	 * Constructor for the class
	 * 
	 * @param xmlFileName file name of XML to be used <br>
	 * @param teamFolder Where the XML file is
	 * @param params argument values
	 */
	public SDWScriptXML(ClassLoaderResources classLoaderResources,
			String xmlFileName,
			String teamFolder, Map<String, String> params)
	{
		this.resources = classLoaderResources;
		this.scriptXMLFile = xmlFileName;
		this.teamFolder = teamFolder;
		this.params = params;
		this.scriptType = "install"; 
	}

	public static Scripts getSDWInstallScripts(ClassLoaderResources classLoaderResources, 
			Map<String, String> params) throws IOException {
		// The XML name is appended directly, so the slashes matter: this gives
		// /scripts/sdw/install.xml.
		String teamPath = "/scripts/sdw/";
		SDWScriptXML installXML = new SDWScriptXML(classLoaderResources, INSTALLXMLFILE, teamPath, params);
		return installXML.getScripts();
	}

	/**
	 * Parses the XML file and returns all the scripts defined in it
	 * 
	 * @return the scripts
	 * @throws IOException
	 *             can be thrown while reading the XML file
	 */
	public Scripts getScripts() throws IOException
	{
		ZipFile zip = null;
		InputStream content = null;
		try
		{
			// Any failure, including a missing resource, is wrapped in IOException.
			Resource installScript = resources.get(getScriptXMLName());
			return scriptsInfoFromXML(installScript.inputStream());
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}
		finally
		{
			Closeables.close(content, zip);
		}
	}

	/**
	 * Parse the contents of the install.xml file, and create the full list of
	 * scripts to be installed
	 * 
	 * @param content
	 *            The contents of the install.xml file
	 * @return a Scripts object
	 * @throws IOException
	 *             if the XML cannot be processed
	 */
	private Scripts scriptsInfoFromXML(InputStream content) throws IOException
	{
		Scripts scripts = null;
		try
		{
			Document doc = XPaths.parse(content);
			// A document with no child nodes yields null rather than an empty Scripts.
			if (doc.hasChildNodes())
			{
				scripts = new Scripts(teamFolder);
				scripts.setScriptType(scriptType);
				// Takes every script element at any depth, in document order, and adds them in
				// that order.
				NodeList scriptNodeList = doc.getElementsByTagName("script");
				if (scriptNodeList != null)
				{
					for (int i = 0; i < scriptNodeList.getLength(); i++)
					{
						Node scriptNode = scriptNodeList.item(i);
						Element e = (Element) scriptNode;
						String scriptName = e.getAttribute("name");
						String nlsDescrip = e.getAttribute("nls_descrip");
						String filePath = e.getAttribute(FILEPATH);

						// A script without a name aborts the whole parse, while a missing
						// nls_descrip or filePath becomes an empty string.
						if (NullOrEmpty.nullOrEmpty(scriptName))
						{
							throw new IllegalStateException(InstallerMessages.format("NOTFOUND", "ATTRIBUTE", "name",
									getScriptXMLName()));
						}
						// Arguments are resolved against the params map passed in by the caller.
						List<String> args = ScriptXML.getArguments(scriptName, scriptNode, params, getScriptXMLName());

						scripts.create(scriptName, args, nlsDescrip, filePath);
					}
				}
			}
			return scripts;
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}
	}

	private String getScriptXMLName()
	{
		return teamFolder + scriptXMLFile;
	}
}
