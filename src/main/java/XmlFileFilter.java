import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows folders and files ending in ".xml".
 */
public class XmlFileFilter extends FileFilter {

	@Override
	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith(".xml");
	}

	@Override
	public String getDescription() {
		return "XML files (*.xml)";
	}

}
