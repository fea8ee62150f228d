package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds an XML API document for a Tandberg/Cisco endpoint, e.g.
 * {@code xCommand("Call", "Disconnect")} gives
 * {@code <Command><Call><Disconnect command="True"/></Call></Command>} and
 * {@code xConfiguration("SIP", "Proxy").path(1).parameter("Address", "h")} gives
 * {@code <Configuration><SIP><Proxy item="1"><Address>h</Address></Proxy></SIP></Configuration>}.
 * <p>
 * Builders are equal when they would build the same document.
 */
public abstract class TandbergCommandBuilder {

    private final String rootName;
    /**
     * pathNames and pathItems are parallel lists that always have the same length. A null item
     * means the element gets no item attribute.
     */
    private final List<String> pathNames = new ArrayList<>();
    private final List<Integer> pathItems = new ArrayList<>();
    private final Map<String, String> parameters = new LinkedHashMap<>();
    private String body;

    private TandbergCommandBuilder(String rootName, String... path) {
        this.rootName = rootName;
        for (String name : path) {
            // Each name goes through path(String), so pathItems gets one slot per name.
            path(name);
        }
    }

    /**
     * Starts a command, e.g. {@code xCommand Audio Microphones Mute}.
     */
    public static TandbergCommandBuilder xCommand(String... path) {
        return new xCommand(path);
    }

    /**
     * Starts a configuration change, e.g. {@code xConfiguration HttpClient Mode: On}.
     */
    public static TandbergCommandBuilder xConfiguration(String... path) {
        return new xConfiguration(path);
    }

    /**
     * Appends an element to the path.
     */
    public TandbergCommandBuilder path(String name) {
        pathNames.add(name);
        pathItems.add(null);
        return this;
    }

    /**
     * Gives the last element of the path an item index.
     */
    public TandbergCommandBuilder path(int item) {
        // Sets or overwrites the item of the most recently added element. With an empty path the
        // index is -1 and List.set throws.
        pathItems.set(pathItems.size() - 1, item);
        return this;
    }

    /**
     * Adds a parameter; a null value is left out of the document.
     */
    public TandbergCommandBuilder parameter(String name, String value) {
        // Setting a name again replaces its value but keeps its first position, as LinkedHashMap
        // keeps insertion order. A null value later leaves the parameter out, even if it was set
        // before.
        parameters.put(name, value);
        return this;
    }

    /**
     * Sets the multi-line body of the command.
     */
    public TandbergCommandBuilder body(String text) {
        this.body = text;
        return this;
    }

    /**
     * Builds the document.
     */
    public Document build() {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element element = document.createElement(rootName);
            document.appendChild(element);
            // Each path element nests inside the previous one, so afterwards element is the
            // innermost one, or the root when the path is empty.
            for (int i = 0; i < pathNames.size(); i++) {
                Element child = document.createElement(pathNames.get(i));
                if (pathItems.get(i) != null) {
                    child.setAttribute("item", String.valueOf(pathItems.get(i)));
                }
                element.appendChild(child);
                element = child;
            }
            // Parameters and body become children of the element the leaf decoration went to.
            decorateLeaf(element);
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                if (parameter.getValue() != null) {
                    Element child = document.createElement(parameter.getKey());
                    child.setTextContent(parameter.getValue());
                    element.appendChild(child);
                }
            }
            if (body != null) {
                Element child = document.createElement("body");
                child.setTextContent(body);
                element.appendChild(child);
            }
            return document;
        } catch (ParserConfigurationException e) {
            // Only the default factory configuration is used here, so this is turned into an
            // unchecked exception rather than declared.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Marks the innermost path element as needed by the document kind.
     */
    protected void decorateLeaf(Element leaf) {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TandbergCommandBuilder other = (TandbergCommandBuilder) o;
        // rootName is left out on purpose. The constructor is private, so only the nested classes
        // can subclass, and each passes one constant root. Equal classes therefore already mean
        // equal roots.
        return pathNames.equals(other.pathNames) && pathItems.equals(other.pathItems)
            && parameters.equals(other.parameters) && Objects.equals(body, other.body);
    }

    @Override
    public int hashCode() {
        // Including rootName stays consistent with equals, since equal builders share a class and
        // so a root.
        return Objects.hash(rootName, pathNames, pathItems, parameters, body);
    }

    /**
     * An {@code xCommand}: the innermost path element carries {@code command="True"}.
     */
    public static class xCommand extends TandbergCommandBuilder {
        xCommand(String... path) {
            super("Command", path);
        }

        @Override
        protected void decorateLeaf(Element leaf) {
            leaf.setAttribute("command", "True");
        }
    }

    /**
     * An {@code xConfiguration}: the parameters are the settings to change.
     */
    public static class xConfiguration extends TandbergCommandBuilder {
        xConfiguration(String... path) {
            super("Configuration", path);
        }
    }
}
