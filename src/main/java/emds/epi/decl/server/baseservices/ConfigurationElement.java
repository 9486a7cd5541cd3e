package emds.epi.decl.server.baseservices;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An element of an XML configuration: its attributes and its child elements.
 */
public class ConfigurationElement {

	private final Element element;

	public ConfigurationElement(Element element) {
		this.element = element;
	}

	/**
	 * Reads the root element of an XML document.
	 */
	public static ConfigurationElement load(InputStream in) throws Exception {
		// Uses the default factory, which is not namespace aware; malformed XML throws.
		return new ConfigurationElement(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
	}

	/**
	 * @return the attribute's value, or null when it is absent
	 */
	public String getAttribute(String name) {
		// DOM's getAttribute returns an empty string for an absent attribute, so hasAttribute
		// tells absent from empty.
		return hasAttribute(name) ? element.getAttribute(name) : null;
	}

	public String getAttribute(String name, String defaultValue) {
		return hasAttribute(name) ? element.getAttribute(name) : defaultValue;
	}

	public boolean hasAttribute(String name) {
		return element.hasAttribute(name);
	}

	/**
	 * @return the first child element of that name, or null when there is none
	 */
	public ConfigurationElement getChild(String name) {
		List<ConfigurationElement> children = getChildElements(name);
		// The first in document order; later elements of the same name are ignored.
		return children.isEmpty() ? null : children.get(0);
	}

	public List<ConfigurationElement> getChildElements(String name) {
		List<ConfigurationElement> result = new ArrayList<>();
		// Walks only direct children, in document order. Text and comment nodes are skipped, and
		// names must match in full, prefix included.
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && name.equals(node.getNodeName())) {
				result.add(new ConfigurationElement((Element) node));
			}
		}
		return result;
	}
}
